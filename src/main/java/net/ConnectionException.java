package net;

import java.io.IOException;

/**
 * The server could not be reached or the connection broke off.
 */
public class ConnectionException extends IOException {

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
