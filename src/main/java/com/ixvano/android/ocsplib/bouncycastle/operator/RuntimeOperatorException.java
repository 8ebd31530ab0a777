/*
 * Unchecked exception whose only constructor takes a cause, kept in a public field and returned by
 * getCause.
 */
package com.ixvano.android.ocsplib.bouncycastle.operator;

public class RuntimeOperatorException extends RuntimeException {
    public Throwable cause;

    public RuntimeOperatorException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
