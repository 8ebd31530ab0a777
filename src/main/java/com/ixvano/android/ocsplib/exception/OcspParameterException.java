package com.ixvano.android.ocsplib.exception;

/**
 * Thrown when an argument or the library state is invalid.
 */
public class OcspParameterException extends OcspLibraryException {
    public OcspParameterException(String message) {
        super(message);
    }

    public OcspParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
