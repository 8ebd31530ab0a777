/*
 * Checked exception that carries a numeric error code, which the constructors also write into the
 * message as "errorCode=<code>".
 */
package jp.welvimex.android.chogazo.core.error;

public class CgvError extends Exception {

  public final int errorCode;

  public CgvError(int errorCode) {
    this(errorCode, null);
  }

  public CgvError(int errorCode, Throwable throwable) {
    super("errorCode=" + errorCode, throwable);
    this.errorCode = errorCode;
  }

  public boolean isRecoverable() {
    return isRecoverableCode(errorCode);
  }

  /**
   * Static so a bare code can be tested without building an exception; only 1501 and 5001 return
   * true.
   */
  public static boolean isRecoverableCode(int errorCode) {
    return (errorCode == 1501) || (errorCode == 5001);
  }
}
