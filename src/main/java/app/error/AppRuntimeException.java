/*
 * Unchecked exception carrying a message and, in one constructor, the underlying cause.
 */
package app.error;

public class AppRuntimeException extends RuntimeException {

    public AppRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppRuntimeException(String message) {
        super(message);
    }
}
