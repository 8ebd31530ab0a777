package unnamed;

import android.util.Log;

/**
 * Log output of the sign-in SDK's event sending (flow control, sequence numbers). The same logger
 * as {@link AppLogger} (whose members it shares), with the spellings that only these classes use.
 */
public final class Logger2 extends AppLogger {

    private Logger2() {
    }

    public static void debug(String tag, String method, Object message) { message(Log.DEBUG, tag, method, message); }
    public static void enterWith(String tag, String method, Object self, Object... args) { trace(tag, method, "enter", self, args); }
    public static void exitWith(String tag, String method, Object self, Object result) { trace(tag, method, "exit", self, result); }
}
