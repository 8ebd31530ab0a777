package com.ixvano.android.ocsplib.exception;

/**
 * Thrown when the OCSP request could not be built or sent.
 */
public class OcspRequestException extends OcspLibraryException {
    public OcspRequestException(String message) {
        super(message);
    }

    public OcspRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
