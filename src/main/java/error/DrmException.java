package error;

/**
 * Checked error of the DRM library, carrying a numeric error code beside its message.
 */
public class DrmException extends Exception {
    public int errorCode;

    public DrmException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DrmException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
