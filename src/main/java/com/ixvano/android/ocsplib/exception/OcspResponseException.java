package com.ixvano.android.ocsplib.exception;

/**
 * Thrown when the OCSP response is missing, malformed or wrongly signed.
 */
public class OcspResponseException extends OcspLibraryException {
    public OcspResponseException(String message) {
        super(message);
    }

    public OcspResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
