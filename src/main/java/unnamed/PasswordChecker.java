package unnamed;

/**
 * What PasswordDialog checks an entered password with: check returns 0 when it opened the content.
 */
public interface PasswordChecker {
    int check(String password);

    void cancel();
}
