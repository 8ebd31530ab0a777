package unnamed;

import android.util.Log;

/**
 * Log output of the OpenID sign-in screens. The same logger as {@link AppLogger} (whose members
 * it shares), with the few spellings that only these screens use.
 */
public final class Logger extends AppLogger {

    private Logger() {
    }

    public static void d(String message, Object... values) { message(Log.DEBUG, TAG, null, message, values); }
    public static void i(String message) { message(Log.INFO, TAG, null, message); }
    public static void warn(String message, String detail) { message(Log.WARN, TAG, null, message + detail); }

    /** Logs a message whose value must not reach the log: the value is masked. */
    public static void sensitive(String message, Object value) {
        message(Log.DEBUG, TAG, null, message + (value == null ? "null" : "****"));
    }

    public static void traceArgument(String tag, String method, Object argument) { trace(tag, method, "argument", null, argument); }
    public static void traceEnd(String tag, String method, Object self) { trace(tag, method, "exit", self); }
    public static void traceResult(String tag, String method, Object result) { trace(tag, method, "exit", null, result); }
}
