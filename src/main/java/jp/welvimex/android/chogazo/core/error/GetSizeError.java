/*
 * Load error used for size lookups, with a factory that turns any throwable into one.
 */
package jp.welvimex.android.chogazo.core.error;

public class GetSizeError extends LoadError {

  public GetSizeError(int errorCode, String message) {
    this(errorCode, message, null);
  }

  public GetSizeError(LoadError loadError) {
    super(loadError.errorCode, loadError.message, loadError.getCause());
  }

  public GetSizeError(int errorCode, String message, Throwable throwable) {
    super(errorCode, message, throwable);
  }

  /**
   * An existing GetSizeError is returned as is, and any other LoadError is re-wrapped keeping its
   * code, message and cause. OutOfMemoryError becomes code 1 and anything else 999999, both using
   * the given message.
   */
  public static GetSizeError wrapSizeError(String message, Throwable throwable) {
    if (throwable instanceof GetSizeError) {
      return (GetSizeError) throwable;
    } else if (throwable instanceof LoadError) {
      return new GetSizeError((LoadError) throwable);
    } else if (throwable instanceof OutOfMemoryError) {
      return new GetSizeError(1, message, throwable);
    } else {
      return new GetSizeError(999999, message, throwable);
    }
  }
}
