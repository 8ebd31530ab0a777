/*
 * Checked IOException for certificate handling; getCause reads the public cause field, which the
 * message-only constructor leaves null.
 */
package com.ixvano.android.ocsplib.bouncycastle.cert;

import java.io.IOException;

public class CertIOException extends IOException {
    public Throwable cause;

    public CertIOException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    public CertIOException(String message) {
        super(message);
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
