/*
 * Coded error that adds a readable message field alongside the code kept by its parent.
 */
package jp.welvimex.android.chogazo.core.error;

public class LoadError extends CgvError {

  public final String message;

  public LoadError(int errorCode, String message) {
    this(errorCode, message, null);
  }

  public LoadError(int errorCode, String message, Throwable throwable) {
    super(errorCode, throwable);
    this.message = message;
  }

  /**
   * Any LoadError, including its subclasses, comes back unchanged. OutOfMemoryError becomes code 1
   * and any other throwable code 999999, with the throwable kept as cause.
   */
  public static LoadError wrap(String message, Throwable throwable) {
    if (throwable instanceof LoadError) {
      return (LoadError) throwable;
    } else if (throwable instanceof OutOfMemoryError) {
      return new LoadError(1, message, throwable);
    } else {
      return new LoadError(999999, message, throwable);
    }
  }
}
