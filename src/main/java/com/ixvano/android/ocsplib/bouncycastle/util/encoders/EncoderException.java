/*
 * Unchecked encoding error on IllegalStateException; its only constructor stores the cause that
 * getCause returns.
 */
package com.ixvano.android.ocsplib.bouncycastle.util.encoders;

public class EncoderException extends IllegalStateException {
    public Throwable cause;

    public EncoderException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
