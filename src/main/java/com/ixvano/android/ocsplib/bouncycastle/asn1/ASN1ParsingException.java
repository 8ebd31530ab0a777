/*
 * Unchecked ASN.1 parsing error built on IllegalStateException; getCause returns the public cause
 * field, which the message-only constructor leaves null.
 */
package com.ixvano.android.ocsplib.bouncycastle.asn1;

public class ASN1ParsingException extends IllegalStateException {
    public Throwable cause;

    public ASN1ParsingException(String message) {
        super(message);
    }

    public ASN1ParsingException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return this.cause;
    }
}
