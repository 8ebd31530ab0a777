/*
 * Static logging helpers that write under the tag CgvLog. printLog builds a line of the form
 * [thread id] Class.method(line): message, adds the throwable's stack trace when one is given, and
 * prints it at the requested level. Only logThrowable and logThrowableMessage reach printLog, at
 * level 6. The verbose, debug, info, warning, empty-line and exception helpers end in empty
 * methods and produce no output.
 */
package unnamed;

public abstract class LogHelper {
  private static final String TAG = "CgvLog";
  private static final int LOG_ERROR = 6;

  /** ログ */
  public static void printLog(final int level, String message, final Throwable tr) {
    final StringBuilder sb = new StringBuilder();

    String callerMethodName = "<unknown>";

    // Frames below index 1 are never checked. The first later frame outside this class names the
    // caller; if there is none, "<unknown>" is logged.
    StackTraceElement[] stackTraceElements = new Throwable().fillInStackTrace().getStackTrace();
    for (int counter = 1; counter < stackTraceElements.length; counter++) {
      String callerClassFullName = stackTraceElements[counter].getClassName();
      if (!callerClassFullName.equals(LogHelper.class.getName())) {
        // The package and outer-class prefixes are stripped, so a.b.Outer$Inner ends up as Inner
        // after the next line.
        String callerClassName = callerClassFullName.substring(callerClassFullName.lastIndexOf('.') + 1);
        callerClassName = callerClassName.substring(callerClassName.lastIndexOf('$') + 1);
        callerMethodName = callerClassName + "." + stackTraceElements[counter].getMethodName() + "(" + stackTraceElements[counter].getLineNumber() + ")";
        break;
      }
    }

    sb.append("[");
    // The thread id lets interleaved lines from different threads be told apart.
    sb.append(Thread.currentThread().getId());
    sb.append("] ");
    sb.append(callerMethodName);
    sb.append(": ");
    sb.append(message);
    if (tr != null) {
      sb.append("\n");
      sb.append(android.util.Log.getStackTraceString(tr));
    }

    android.util.Log.println(level, TAG, sb.toString());
  }

  /**
   * VERBOSEログ出力
   */
  public static void logVerbose(final String message, final Object... args) {
  }

  /**
   * VERBOSEログ空行出力
   */
  public static void logEmpty() {
    logVerbose("");
  }

  /**
   * DEBUGログ出力
   */
  public static void logDebug(final String message, final Object... args) {
  }

  /**
   * INFOログ出力
   */
  public static void logInfo(final String message, final Object... args) {
    logException(null, message, args);
  }

  /**
   * WARNログ出力
   */
  public static void logWarning(final String message, final Object... args) {
  }

  /**
   * WARNログ空行出力
   */
  public static void logEmptyWarning() {
    logWarning("");
  }

  /**
   * ERRORログ出力
   */
  public static void logThrowableMessage(final Throwable error, final String message, final Object... args) {
    // message always goes through String.format, even with no args, so a literal percent sign must
    // be written as %% or formatting throws.
    printLog(LOG_ERROR, String.format(message, args), error);
  }

  /**
   * ERRORログ出力
   */
  public static void logThrowable(final Throwable error) {
    logThrowableMessage(error, "");
  }

  /**
   * DEBUGログ出力
   */
  public static void logException(final Throwable error, final String message, final Object... args) {
  }

  /**
   * EXCEPTIONログ出力
   */
  public static void logExceptionOnly(final Throwable error) {
    logException(error, "");
  }
}
