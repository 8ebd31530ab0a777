/*
 * Checked exception tagged with an ErrorType whose name goes into the message, and each ErrorType
 * carries a fixed integer code.
 */
package jp.welvimex.android.mars.core;

public class ViewerError extends Exception {

  public final ErrorType errorType;

  public ViewerError(ErrorType errorType) {
    this(errorType, null);
  }

  public ViewerError(ErrorType errorType, Throwable throwable) {
    // A null errorType throws NullPointerException here, before the field is assigned.
    super("errorCodeType = " + errorType.name(), throwable);

    this.errorType = errorType;
  }

  public enum ErrorType {
    OUT_OF_MEMORY(1),
    INTERNAL_ERROR(999),
    OPEN_FAILED(1000),
    FRAME_TERMINATED(2100),
    EPUB_BROKEN_FILE(3000),
    EPUB_BROKEN_CONTAINER(3001),
    EPUB_BROKEN_OPF(3002),
    EPUB_BROKEN_NAV(3003),
    JNI_IO_EXCEPTION(5000),
    INVALID_CFI(9000),
    NO_PAGE_EXISTS(9001),
    GUARDIAN_BROKEN_FILE(9250),
    GUARDIAN_LICENSE_NOT_PROVIDED(9251),
    GUARDIAN_INVALID_KEY(9252),
    UNKNOWN_FILE_FORMAT(9999),
    OTHER_ERROR(-1);

    public final int code;

    ErrorType(int code) {
      this.code = code;
    }

    /**
     * Rejects 0 with IllegalArgumentException, then scans the constants in order and returns the
     * first one whose code matches. Any unmatched code falls back to OTHER_ERROR; for example,
     * 3002 gives EPUB_BROKEN_OPF, while 1234 gives OTHER_ERROR, as does -1.
     */
    public static ErrorType fromCode(int i) {
      if (i == 0) {
        throw new IllegalArgumentException();
      }

      for (ErrorType errorType : values()) {
        if (errorType.code == i) {
          return errorType;
        }
      }

      return OTHER_ERROR;
    }
  }
}
