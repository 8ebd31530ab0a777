/*
 * Static logging helpers that write under the tag MarsLog. printLog prefixes the message with the
 * thread id and the caller's simple class name, method and line, adds the throwable's stack trace
 * if one is given, and prints at the given level. Only logError, logThrowable and
 * logThrowableMessage reach printLog, at level 6. The debug, verbose, info, warning and exception
 * helpers, and logEmpty, produce no output.
 */
package unnamed;

public abstract class TraceLogger {
  private static final String TAG = "MarsLog";
  private static final int LEVEL_ERROR = 6;

  /** ログ */
  public static void printLog(final int level, String message, final Throwable tr) {
    final StringBuilder sb = new StringBuilder();

    String callerMethodName = "<unknown>";

    // Frames below index 1 are skipped. The first later frame not in this class names the caller;
    // otherwise "<unknown>" stays.
    StackTraceElement[] stackTraceElements = new Throwable().fillInStackTrace().getStackTrace();
    for (int counter = 1; counter < stackTraceElements.length; counter++) {
      String callerClassFullName = stackTraceElements[counter].getClassName();
      if (!callerClassFullName.equals(TraceLogger.class.getName())) {
        String callerClassName = callerClassFullName.substring(callerClassFullName.lastIndexOf('.') + 1);
        // After this step a.b.Outer$Inner has become Inner, and the frame's method name and line
        // are appended to it.
        callerClassName = callerClassName.substring(callerClassName.lastIndexOf('$') + 1);
        callerMethodName = callerClassName + "." + stackTraceElements[counter].getMethodName() + "(" + stackTraceElements[counter].getLineNumber() + ")";
        break;
      }
    }

    sb.append("[");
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
   * DEBUGログ空行出力
   */
  public static void logEmpty() {
    logDebug("");
  }

  /**
   * DEBUGログ出力
   */
  public static void logDebug(final String message, final Object... args) {
  }

  /**
   * VERBOSEログ出力 (silent, like DEBUG and INFO)
   */
  public static void logVerbose(final String message, final Object... args) {
  }

  /**
   * INFOログ出力
   */
  public static void logInfo(final String message, final Object... args) {
  }

  /**
   * WARNログ出力
   */
  public static void logWarning(final String message, final Object... args) {
    logException(null, message, args);
  }

  /**
   * ERRORログ出力
   */
  public static void logError(final String message, final Object... args) {
    // Passes a null throwable, so printLog logs only the formatted message with no stack trace.
    logThrowableMessage(null, message, args);
  }

  /**
   * ERRORログ出力
   */
  public static void logThrowable(final Throwable error) {
    logThrowableMessage(error, "");
  }

  /**
   * ERRORログ出力
   */
  public static void logThrowableMessage(final Throwable error, final String message, final Object... args) {
    // String.format always runs, even without args, so a message containing a stray percent sign
    // throws instead of logging; write it as %%.
    printLog(LEVEL_ERROR, String.format(message, args), error);
  }

  /**
   * EXCEPTIONログ出力
   */
  public static void logException(final Throwable error, final String message, final Object... args) {
  }
}
