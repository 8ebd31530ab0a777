/*
 * Checked IOException for ASN.1 errors that keeps an optional cause in its own public field, which
 * getCause returns; the message-only constructor leaves it null.
 */
package com.ixvano.android.ocsplib.bouncycastle.asn1;

import java.io.IOException;

public class ASN1Exception extends IOException {
    public Throwable cause;

    public ASN1Exception(String message) {
        super(message);
    }

    public ASN1Exception(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
