package auth.error;

/**
 * Unchecked: the licence store throws it through its lock helpers without throws clauses.
 */
public class AuthException extends RuntimeException {
    public int errorCode;

    /**
     * Leaves errorCode at 0 and the message null; showError then shows the unknown-error text with
     * [0].
     */
    public AuthException() {

    }

    public AuthException(int errorCode, String message) {
        super(message);
        this.setErrorCode(errorCode);
    }

    public AuthException(int code, String message, Throwable cause) {
        super(message, cause);
        this.setErrorCode(code);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
