package com.ixvano.android.ocsplib.exception;

/**
 * Base of the OCSP library's checked exceptions, so callers may catch every library failure at once.
 */
public class OcspLibraryException extends Exception {
    public OcspLibraryException(String message) {
        super(message);
    }

    public OcspLibraryException(String message, Throwable cause) {
        super(message, cause);
    }
}
