package com.ixvano.android.ocsplib.exception;

/** An OCSP check that failed at its request step. */
public class OcspRequestException extends OcspLibraryException {
    public OcspRequestException(String message) {
        super(message);
    }

    public OcspRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
