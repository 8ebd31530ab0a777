package com.ixvano.android.ocsplib.exception;

/** Base of the OCSP library's checked errors. */
public class OcspLibraryException extends Exception {
    public OcspLibraryException(String message) {
        super(message);
    }

    public OcspLibraryException(String message, Throwable cause) {
        super(message, cause);
    }
}
