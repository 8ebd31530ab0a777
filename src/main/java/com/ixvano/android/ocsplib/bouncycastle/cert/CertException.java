/*
 * Checked exception whose getCause returns the public cause field, null until assigned.
 */
package com.ixvano.android.ocsplib.bouncycastle.cert;

public class CertException extends Exception {
     public Throwable cause;

    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
