package unnamed;

/**
 * Outcome of the licence dialogs: granted, refused with a code, failed, or cancelled by the user.
 */
public interface LicenseUiCallback {
    void onSuccess();

    void onError(int errorCode, String message);

    void onFailed();

    /** The user closed the dialog without an answer: the licence was not obtained. */
    default void onCancel() {
        onFailed();
    }
}
