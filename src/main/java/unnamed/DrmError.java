package unnamed;

/**
 * Result code and message that the capsule classes hand to a LicenseCallback2; code 0 is success.
 */
public class DrmError {
    public final int code;
    public final String message;

    public DrmError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
