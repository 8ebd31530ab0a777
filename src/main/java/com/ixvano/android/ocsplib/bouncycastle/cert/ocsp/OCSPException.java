/*
 * Checked OCSP exception; getCause returns the public cause field, set only by the two-argument
 * constructor or by direct assignment.
 */
package com.ixvano.android.ocsplib.bouncycastle.cert.ocsp;

public class OCSPException extends Exception {
    public Throwable cause;

    public OCSPException(String message) {
        super(message);
    }

    public OCSPException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
