package com.talbeza.bookreader.container.cfi;

/**
 * Thrown when an EPUB CFI string cannot be parsed.
 */
public class CfiSyntaxException extends Exception {
    public CfiSyntaxException() {
    }

    public CfiSyntaxException(Throwable cause) {
        super(cause);
    }
}
