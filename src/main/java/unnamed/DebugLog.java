package unnamed;

import android.util.Log;

/**
 * Log output of the OpenID sign-in SDK's browser screens. The same logger as {@link AppLogger}
 * (whose members it shares); log() names the calling method itself.
 */
public final class DebugLog extends AppLogger {

    private DebugLog() {
    }

    public static void log(String message) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StackTraceElement caller = stack.length > 2 ? stack[2] : null;
        message(Log.DEBUG, caller == null ? TAG : caller.getClassName(),
                caller == null ? null : caller.getMethodName(), message);
    }
}
