/*
 * Every public member forwards its arguments to one of three helpers, or, for the two that take
 * the exception first, straight to Log.e with the fixed tag. trace writes entry, constructor and
 * exit lines at debug level. failure writes an error line carrying the exception's stack trace,
 * and message writes at whatever priority its caller picks. A null tag or method is printed as the
 * text "null" rather than failing, except that message drops a null method altogether. Members of
 * one kind differ only in name, priority and which arguments they pass on.
 */
package unnamed;

import android.util.Log;

import java.util.Arrays;

/**
 * Log output of the sign-in SDK and its helpers, written to {@link android.util.Log}.
 * The callers use several spellings for the same four kinds of line: method entry, method exit,
 * an exception caught in a method, and a plain message. Each spelling is one member here.
 * Entry and exit lines name the instance (or "static" for null) and the traced values.
 */
public class AppLogger {

    /** Tag of the lines that give no tag of their own. */
    static final String TAG = "AppLogger";

    protected AppLogger() {
    }

    // ---- the four kinds of line ----

    static void trace(String tag, String method, String kind, Object self, Object... values) {
        // The line starts with the method and kind, then names the instance by simple class name
        // and identity hash in hex, for example "load enter Reader@1b6d3586", or "static" when no
        // instance is given.
        StringBuilder line = new StringBuilder(String.valueOf(method)).append(' ').append(kind)
                .append(' ').append(self == null ? "static"
                        : self.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(self)));
        // Values go through Arrays.deepToString so nested arrays show their contents; with no
        // values, or a null array, nothing is appended.
        if (values != null && values.length > 0) {
            line.append(' ').append(Arrays.deepToString(values));
        }
        Log.d(String.valueOf(tag), line.toString());
    }

    /**
     * Passing the throwable to Log.e puts its stack trace under the line, for example "parse
     * failed in Reader"; with no instance only "parse failed" is written.
     */
    static void failure(String tag, String method, Object self, Throwable e) {
        Log.e(String.valueOf(tag), method + " failed"
                + (self == null ? "" : " in " + self.getClass().getSimpleName()), e);
    }

    static void message(int priority, String tag, String method, Object message, Object... values) {
        // Example: method "sync", message 5 and values (1, 2) give "sync: 5 [1, 2]"; a null method
        // leaves just the message, and a null message prints as "null".
        String line = (method == null ? "" : method + ": ") + message;
        if (values != null && values.length > 0) {
            line += " " + Arrays.deepToString(values);
        }
        // Log.println takes the priority as given, so each caller chooses debug, info, warn or
        // error through the constant it passes.
        Log.println(priority, String.valueOf(tag), line);
    }

    // ---- method entry: (tag, method, instance or null, arguments...) ----

    public static void enter(String tag, String method, Object self, Object... args) { trace(tag, method, "enter", self, args); }
    public static void enterWithArgs(String tag, String method, Object self, Object... args) { trace(tag, method, "enter", self, args); }
    public static void logEnter(String tag, String method, Object self) { trace(tag, method, "enter", self); }
    public static void logEnterWithArgs(String tag, String method, Object self, Object... args) { trace(tag, method, "enter", self, args); }
    public static void logEntry(String tag, String method, Object self) { trace(tag, method, "enter", self); }
    public static void logEntryArgs(String tag, String method, Object self, Object... args) { trace(tag, method, "enter", self, args); }
    public static void logStart(String tag, String method, Object self, Object... args) { trace(tag, method, "enter", self, args); }
    public static void logStartArgs(String tag, String method, Object self, Object... args) { trace(tag, method, "enter", self, args); }
    public static void logStartWithArgs(String tag, String method, Object self, Object... args) { trace(tag, method, "enter", self, args); }
    public static void logMethodStart(String tag, String method, Object self) { trace(tag, method, "enter", self); }
    public static void logMethodStartWithArgs(String tag, String method, Object self, Object... args) { trace(tag, method, "enter", self, args); }
    public static void methodStart(String tag, String method, Object self, Object... args) { trace(tag, method, "enter", self, args); }
    public static void methodStartArgs(String tag, String method, Object self, Object... args) { trace(tag, method, "enter", self, args); }
    public static void methodStartNoArgs(String tag, String method, Object self) { trace(tag, method, "enter", self); }
    public static void traceEntry(String tag, String method, Object self) { trace(tag, method, "enter", self); }
    /**
     * Constructor lines use the kind "new" instead of "enter"; otherwise they match the entry
     * lines.
     */
    public static void logConstructor(String tag, String method, Object self, Object... args) { trace(tag, method, "new", self, args); }
    public static void traceConstructor(String tag, String method, Object self, Object... args) { trace(tag, method, "new", self, args); }

    // ---- method exit: (tag, method, instance or null, result...) ----

    public static void exit(String tag, String method, Object self, Object... result) { trace(tag, method, "exit", self, result); }
    /**
     * The single result is typed Object, so Java wraps it into a one-element array: a null result
     * prints "[null]", unlike logMethodEnd, which prints no brackets, and an Object[] result
     * prints nested, as "[[a, b]]".
     */
    public static void exitWithResult(String tag, String method, Object self, Object result) { trace(tag, method, "exit", self, result); }
    public static void logEnd(String tag, String method, Object self, Object... result) { trace(tag, method, "exit", self, result); }
    public static void logEndResult(String tag, String method, Object self, Object result) { trace(tag, method, "exit", self, result); }
    public static void logExit(String tag, String method, Object self, Object... result) { trace(tag, method, "exit", self, result); }
    public static void logExitResult(String tag, String method, Object self, Object result) { trace(tag, method, "exit", self, result); }
    public static void logMethodEnd(String tag, String method, Object self) { trace(tag, method, "exit", self); }
    public static void logMethodEndWithResult(String tag, String method, Object self, Object result) { trace(tag, method, "exit", self, result); }
    public static void logVoidExit(String tag, String method, Object self) { trace(tag, method, "exit", self); }
    public static void methodEnd(String tag, String method, Object self, Object... result) { trace(tag, method, "exit", self, result); }
    public static void methodEndNoResult(String tag, String method, Object self) { trace(tag, method, "exit", self); }
    public static void methodEndResult(String tag, String method, Object self, Object result) { trace(tag, method, "exit", self, result); }
    public static void traceExit(String tag, String method, Object self, Object result) { trace(tag, method, "exit", self, result); }

    // ---- an exception caught in a method: (tag, method, instance or null, exception) ----

    public static void exception(String tag, String method, Object self, Throwable e) { failure(tag, method, self, e); }
    /**
     * All four exception spellings write the same error line; a null method name is still printed,
     * as "null failed".
     */
    public static void methodException(String tag, String method, Object self, Throwable e) { failure(tag, method, self, e); }
    public static void logException(String tag, String method, Object self, Throwable e) { failure(tag, method, self, e); }
    public static void logError(String tag, String method, Object self, Throwable e) { failure(tag, method, self, e); }

    // ---- a message from a method: (tag, method, message) ----

    public static void detail(String tag, String method, Object message) { message(Log.DEBUG, tag, method, message); }
    public static void log(String tag, String method, Object message) { message(Log.DEBUG, tag, method, message); }
    public static void log(String tag, String method, Object self, Object message) { message(Log.DEBUG, tag, method, message); }
    public static void logInfo(String tag, String method, Object message) { message(Log.INFO, tag, method, message); }
    public static void logMessage(String tag, String method, String message, Object... values) { message(Log.DEBUG, tag, method, message, values); }
    /**
     * With an empty message the line is only the prefix and the values, for example "load:  [3]"
     * with two spaces.
     */
    public static void logWarning(String tag, String method, Object... values) { message(Log.WARN, tag, method, "", values); }
    public static void logMethodError(String tag, String method, String message) { message(Log.ERROR, tag, method, message); }
    /**
     * Example: error code 42 in method "sync" is logged at error level as "sync: error 42".
     */
    public static void methodErrorCode(String tag, String method, int errorCode) { message(Log.ERROR, tag, method, "error " + errorCode); }
    public static void error(String tag, String method, Object message) { message(Log.ERROR, tag, method, message); }

    // ---- a plain message ----

    public static void logMessageDetail(String message, String detail) { message(Log.DEBUG, TAG, null, message + detail); }
    public static void debug(String format, Object... args) {
        // String.format runs only when arguments are given, so a lone text containing a percent
        // sign is logged as written instead of being parsed as a format.
        message(Log.DEBUG, TAG, null, args.length == 0 ? format : String.format(format, args));
    }
    public static void debugArgs(String message, Object... values) { message(Log.DEBUG, TAG, null, message, values); }
    public static void info(String message) { message(Log.INFO, TAG, null, message); }
    public static void warn(String message) { message(Log.WARN, TAG, null, message); }
    public static void logMessage(String message) { message(Log.DEBUG, TAG, null, message); }
    public static void logError(String message) { message(Log.ERROR, TAG, null, message); }
    /**
     * These two take the exception first and bypass message, logging under the fixed tag with the
     * stack trace.
     */
    public static void error(Throwable e, String message) { Log.e(TAG, message, e); }
    public static void logException(Throwable e, String message) { Log.e(TAG, message, e); }
}
