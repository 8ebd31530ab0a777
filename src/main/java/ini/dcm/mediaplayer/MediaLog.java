package ini.dcm.mediaplayer;

import java.util.Locale;

/**
 * Logging facade for the media player.
 */
@SuppressWarnings("unused")
public class MediaLog {
    /**
     * Starts at the SILENT value, and setMinimumLogLevel only ever stores SILENT, so this field
     * never holds another level.
     */
    private static int minimumLogLevel = silentLevelValue();
    private static final int verboseLevel = LogLevel.VERBOSE.getValue();
    private static final int debugLevel = LogLevel.DEBUG.getValue();
    private static final int infoLevel = LogLevel.INFO.getValue();
    private static final int warnLevel = LogLevel.WARN.getValue();
    private static final int errorLevel = LogLevel.ERROR.getValue();

    private static int silentLevelValue() {
        return LogLevel.SILENT.getValue();
    }

    /**
     * Log an API call.
     *
     * @param message the log message
     */
    public static void logApiCall(String message) {
        ini.dcm.mediaplayer.ibis.MediaLog.apiCall("MediaPlayer_API_Called", message);
    }

    /**
     * Goes through setMinimumLogLevel so that the backend level and the cached field are updated
     * together.
     */
    public static void resetLogLevel() {
        setMinimumLogLevel(LogLevel.fromValue(silentLevelValue()));
    }

    public static void d(String tag, String message) {
        ini.dcm.mediaplayer.ibis.MediaLog.debug(tag, message);
    }

    public static void e(String tag, String message) {
        ini.dcm.mediaplayer.ibis.MediaLog.error(tag, message);
    }

    public static void i(String tag, String message) {
        ini.dcm.mediaplayer.ibis.MediaLog.info(tag, message);
    }

    public static void v(String tag, String message) {
        ini.dcm.mediaplayer.ibis.MediaLog.verbose(tag, message);
    }

    public static void w(String tag, String message) {
        ini.dcm.mediaplayer.ibis.MediaLog.warn(tag, message);
    }

    /**
     * Helper method to get current class / method name for logging, i.e. to be sent to {@link #logApiCall}
     *
     * @return the current location in the format [Class#Method]
     */
    private static String getCallerLocation() {
        // Frame 0 is this method, frame 1 is logEnter or logExit, and frame 2 is their caller. The
        // result is only correct when called directly from those two methods. A VM may omit
        // frames, so fewer than three gives an empty prefix.
        StackTraceElement[] elementList = new Throwable().getStackTrace();

        if (elementList.length < 3) {
            return "";
        }

        // Keeps only the simple class name: "ini.dcm.mediaplayer.PlayReadyAgent" becomes
        // "PlayReadyAgent", and a nested class stays "PlayReadyAgent$License".
        String[] thisClassName = elementList[2].getClassName().split("\\.");
        String callerClass = thisClassName[thisClassName.length - 1];
        String callerName = elementList[2].getMethodName();

        // Yields, for example, "[PlayReadyAgent#getTime] ", with a trailing space before the
        // marker.
        return String.format(Locale.US, "[%s#%s] ", callerClass, callerName);
    }

    /**
     * Log an API message prefixed with the caller location and a "-->" marker
     *
     * @param message the message to log
     */
    public static void logEnter(String message) {
        logApiCall(getCallerLocation() + "-->" + message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        ini.dcm.mediaplayer.ibis.MediaLog.debug(tag, message, throwable);
    }

    public static void e(String tag, String message, Throwable throwable) {
        ini.dcm.mediaplayer.ibis.MediaLog.error(tag, message, throwable);
    }

    public static void i(String tag, String message, Throwable throwable) {
        ini.dcm.mediaplayer.ibis.MediaLog.info(tag, message, throwable);
    }

    public static void v(String tag, String message, Throwable throwable) {
        ini.dcm.mediaplayer.ibis.MediaLog.verbose(tag, message, throwable);
    }

    public static void w(String tag, String message, Throwable throwable) {
        ini.dcm.mediaplayer.ibis.MediaLog.warn(tag, message, throwable);
    }

    /**
     *  Mapping from custom log levels to the level value of the logging backend.
     *
     * @param logLevel the custom log level
     * @return the backend level
     */
    private static int toPlatformPriority(LogLevel logLevel) {
        // DEBUG and any level not listed fall through to 5. A null level throws
        // NullPointerException from the switch.
        switch (logLevel) {
            case VERBOSE:
                return 2;

            case INFO:
                return 6;

            case WARN:
                return 7;

            case ERROR:
                return 8;

            case FATAL:
                return 9;

            case SILENT:
                return 10;

            case EXTENDED_DEBUG:
                return 4;

            case EXTENDED_MEDIA_CODEC_DEBUG:
                return 3;

            default:
                return 5;
        }
    }

    public static void logExit(String message) {
        logApiCall(getCallerLocation() + "<--" + message);
    }

    private static LogLevel getMinimumLogLevel() {
        return LogLevel.fromValue(minimumLogLevel);
    }

    /**
     * Sets the minimum log level; the level is always forced to SILENT.
     *
     * @param logLevel the requested minimum log level
     */
    public static void setMinimumLogLevel(LogLevel logLevel) {
        // The requested level is discarded after initialization. The backend is set first, then
        // the cached value, so getMinimumLogLevel reflects what was pushed.
        MediaPlayerInit.ensureInitialized();
        logLevel = LogLevel.SILENT;
        ini.dcm.mediaplayer.ibis.MediaLog.setLevel(toPlatformPriority(logLevel));
        minimumLogLevel = logLevel.getValue();
    }
}
