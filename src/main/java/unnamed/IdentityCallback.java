package unnamed;

/**
 * Results of the ID app's identity verification and device registration requests.
 */
public interface IdentityCallback {
    void onError(int orderNumber, int status, String errCode);

    void onStatusChanged(int orderNumber, int status);

    void onCompleteIdentityVerification(int orderNumber, int status, String secretKey, String deviceToken, String message);

    void onCodeRegistrationResult(int orderNumber, int regStatus, String deviceToken, String regCode, String messages);

    void onRegistrationResult(int orderNumber, int regStatus, String deviceToken, String messages);

    void onCheckResult(int orderNumber, int errorCode, String errorMessage, boolean automatic, boolean root, boolean secure);

    void onKeyRegistrationResult(int orderNumber, int regStatus, String deviceToken, String secretKey, String messages);

    /** Base for an implementation that answers every callback. */
    abstract class Base implements IdentityCallback {
    }
}
