package unnamed;

/**
 * Adds only the nested callback type to ContentBase.
 */
public interface StatusListener extends ContentBase {

  /**
   * Receives a boolean result.
   */
  interface BooleanCallback {
    void onResult(boolean value);
  }
}
