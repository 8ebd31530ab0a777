/*
 * Checked base exception that keeps its cause in a public field and returns it from getCause.
 */
package com.ixvano.android.ocsplib.bouncycastle.operator;

public class OperatorException extends Exception {
    public Throwable cause;

    public OperatorException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
