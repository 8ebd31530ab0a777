package com.ixvano.android.danimeapp.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log class.
 */
public class Log {

    private static final String TAG = "animestore";
    private static final Object sStackSync = new Object();
    /**
     * The stack offset.
     */
    private static final int sStackOffset = 2;

    /**
     * Output level "E" log.
     *
     * @param text Log output string
     */
    public static void e(String text) {
        stack(TAG, getLogInfo(text), "E");
    }

    /**
     * Output level "I" log.
     *
     * @param text Log output string
     */
    public static void i(String text) {
        stack(TAG, getLogInfo(text), "I");
    }

    /**
     * Output level "V" log.
     *
     * @param text Log output string
     */
    public static void v(String text) {
        stack(TAG, getLogInfo(text), "V");
    }

    /**
     * Output level "W" log.
     *
     * @param text Log output string
     */
    public static void w(String text) {
        stack(TAG, getLogInfo(text), "W");
    }

    /**
     * Output level "E" log.
     *
     * @param text Log output string
     * @param throwable Stacked Exception
     */
    public static void e(String text, Throwable throwable) {
        stack(TAG, getLogInfo(text), throwable, "E");
    }

    /**
     * Output level "I" log.
     *
     * @param text Log output string
     * @param throwable Stacked Exception
     */
    public static void i(String text, Throwable throwable) {
        stack(TAG, getLogInfo(text), throwable, "I");
    }

    /**
     * Output level "V" log.
     *
     * @param text Log output string
     * @param throwable Stacked Exception
     */
    public static void v(String text, Throwable throwable) {
        stack(TAG, getLogInfo(text), throwable, "V");
    }

    /**
     * Output level "W" log.
     *
     * @param text Log output string
     * @param throwable Stacked Exception
     */
    public static void w(String text, Throwable throwable) {
        stack(TAG, getLogInfo(text), throwable, "W");
    }

    /**
     * Process to stack the output log to LogStacker.
     *
     * @param tag Tag
     * @param text Log output string
     */
    private static void stack(final String tag, final String text, final String level) {
        synchronized (sStackSync) {
            LogThread.Companion.dispatch(new Runnable() {
                @Override
                public void run() {
                    if (!LogStacker.getInstance().isSuspend()) {
                        if (tag.equals(TAG)) {
                            LogStacker.getInstance().stack(" " + level + " " + text);
                        } else {
                            LogStacker.getInstance().stack(tag + ":" + text);
                        }
                    }
                }
            });
        }
    }

    /**
     * Process to stack the output log to LogStacker.
     *
     * @param tag Tag
     * @param text Log output string
     * @param throwable Stacked Exception
     */
    private static void stack(final String tag, final String text, final Throwable throwable, final String level) {
        stack(tag, text, level);
        // 例外のスタックトレースをまとめてスタック
        if (throwable != null) {
            StringWriter message = new StringWriter();
            PrintWriter out = new PrintWriter(message);
            throwable.printStackTrace(out);
            out.flush();
            stack(tag, message.toString(), level);
        }
    }

    /**
     * Get the caller location prefixed to the message.
     *
     * @return Caller location and message
     */
    private static String getLogInfo(String message) {
        Throwable t = new Throwable();
        StackTraceElement[] stackTrace = t.getStackTrace();
        StringBuilder sbText = new StringBuilder(60);

        if (stackTrace.length > sStackOffset) {
            String className = stackTrace[sStackOffset].getClassName();
            String methodName = stackTrace[sStackOffset].getMethodName();
            int lineno = stackTrace[sStackOffset].getLineNumber();
            sbText.append("[");
            sbText.append(className);
            sbText.append(".");
            sbText.append(methodName);
            sbText.append(":");
            sbText.append(lineno);
            sbText.append("]");
            sbText.append(message);
        }

        return sbText.toString();
    }
}
