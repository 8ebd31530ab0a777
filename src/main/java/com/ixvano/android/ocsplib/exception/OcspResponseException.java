package com.ixvano.android.ocsplib.exception;

/** An OCSP check that failed at its response step. */
public class OcspResponseException extends OcspLibraryException {
    public OcspResponseException(String message) {
        super(message);
    }

    public OcspResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
