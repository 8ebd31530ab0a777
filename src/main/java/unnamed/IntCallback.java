package unnamed;

/**
 * Receives an int result from the native viewer.
 */
public interface IntCallback {
    void accept(int value);
}
