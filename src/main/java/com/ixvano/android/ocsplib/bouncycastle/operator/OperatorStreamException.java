package com.ixvano.android.ocsplib.bouncycastle.operator;

import java.io.IOException;

/**
 * IOException whose only constructor takes a cause, kept in a public field and returned by
 * getCause.
 */
public class OperatorStreamException extends IOException {
    public Throwable cause;

    public OperatorStreamException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
