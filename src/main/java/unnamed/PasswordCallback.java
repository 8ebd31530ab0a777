package unnamed;

/**
 * The password step of an embedded capsule: onPasswordEntered returns the load result (0 when the
 * password opened the content).
 */
public interface PasswordCallback {
    void onFailed();

    int onPasswordEntered(String password);

    int onNoPassword();
}
