/*
 * Static logging front end over android.util.Log with one global threshold. Each method returns
 * without logging when logLevel exceeds that method's own threshold, so raising the level silences
 * lower-priority calls first. LogLevel names the numbers that setLevel expects.
 */
package ini.dcm.mediaplayer.ibis;

import android.util.Log;

import java.util.Locale;

public abstract class MediaLog {
    /**
     * Used only by debugSecureInputTime; every other method uses the caller's tag.
     */
    private static String logTag = "EXTENDED_MEDIA_CODEC";

    /**
     * Starts at 5, matching LogLevel.DEBUG. At that level debug and above are logged, while
     * extendedDebug, debugSecureInputTime and verbose are not.
     */
    private static int logLevel = 5;

    /**
     * Takes a raw number with no range check. For example, 7 keeps only warn and error output, and
     * 9 or above suppresses every method.
     */
    public static void setLevel(int level){
        MediaLog.logLevel = level;
    }

    /** Logs a public API call (enter/exit) at the debug threshold. */
    public static void apiCall(String tag, String message){
        debug(tag, message);
    }

    public static void warn(String tag, String message){
        if(MediaLog.logLevel>7){
            return;
        }
        // The two-argument forms substitute a placeholder for a null message; the forms taking a
        // Throwable pass the message through as given.
        Log.w(tag, message==null?"null message received":message);
    }

    public static void error(String tag, String message){
        if(MediaLog.logLevel>8){
            return;
        }
        Log.e(tag, message==null?"null message received":message);
    }

    public static void info(String tag, String message){
        if(MediaLog.logLevel>6){
            return;
        }
        Log.i(tag, message==null?"null message received":message);
    }

    public static void extendedDebug(String tag, String message){
        if(MediaLog.logLevel>4){
            return;
        }
        Log.d(tag, message==null?"null message received":message);
    }

    public static void debug(String tag, String message){
        if(MediaLog.logLevel>5){
            return;
        }
        Log.d(tag, message==null?"null message received":message);
    }

    public static void verbose(String tag, String message){
        if(MediaLog.logLevel>2){
            return;
        }
        Log.v(tag, message==null?"null message received":message);
    }

    public static void warn(String tag, String message, Throwable throwable){
        if(MediaLog.logLevel>7){
            return;
        }
        Log.w(tag, message, throwable);
    }

    public static void error(String tag, String message, Throwable throwable){
        if(MediaLog.logLevel>8){
            return;
        }
        Log.e(tag, message, throwable);
    }

    public static void info(String tag, String message, Throwable throwable){
        if(MediaLog.logLevel>6){
            return;
        }
        Log.i(tag, message, throwable);
    }

    public static void debug(String tag, String message, Throwable throwable){
        if(MediaLog.logLevel>5){
            return;
        }
        Log.d(tag, message, throwable);
    }

    public static void verbose(String tag, String message, Throwable throwable){
        if(MediaLog.logLevel>2){
            return;
        }
        Log.v(tag, message, throwable);
    }

    /**
     * Reports end - start in whatever unit the caller measured.
     */
    private static String formatSecureInputTime(long start, long end){
        return String.format(Locale.US, "queueSecureInputBufferTime(%d)", end-start);
    }

    public static void debugSecureInputTime(long start, long end){
        // Threshold 3, matching EXTENDED_MEDIA_CODEC_DEBUG.
        if(MediaLog.logLevel>3){
            return;
        }
        Log.d(logTag, formatSecureInputTime(start, end));
    }

    public static void error(String tag, Throwable throwable){
        if(MediaLog.logLevel>8){
            return;
        }
        // Logs the full stack trace text as the message.
        Log.e(tag, Log.getStackTraceString(throwable));
    }

    /**
     * Each value is the threshold number the methods above compare against; shortName is a code of
     * one to four letters.
     */
    public enum LogLevel {
        VERBOSE(2, "V"),
        EXTENDED_MEDIA_CODEC_DEBUG(3,"EXMD"),
        EXTENDED_DEBUG(4,"EXD"),
        DEBUG(5, "D"),
        INFO(6, "I"),
        WARN(7, "W"),
        ERROR(8, "E"),
        FATAL(9, "F"),
        SILENT(10, "S");

        private int value;
        private String shortName;

        LogLevel(int value, String shortName){
            this.value = value;
            this.shortName = shortName;
        }

        /**
         * An unmatched name, including null, falls back to DEBUG instead of failing.
         */
        public static LogLevel fromShortName(String shortName){
            for(LogLevel ll: LogLevel.values()){
                if(ll.shortName.equals(shortName)){
                    return ll;
                }
            }
            return LogLevel.DEBUG;
        }

        /**
         * Values without a constant, such as 0 or 11, also give DEBUG.
         */
        public static LogLevel fromValue(int value){
            for(LogLevel ll: LogLevel.values()){
                if(ll.value == value){
                    return ll;
                }
            }
            return LogLevel.DEBUG;
        }

        public String getShortName(){
            return shortName;
        }

        public int getValue(){
            return value;
        }
    }
}
