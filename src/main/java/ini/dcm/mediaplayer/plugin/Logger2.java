/*
 * Levelled logging interface; LoadEventHandler writes its load cancellations and load errors
 * through it.
 */
package ini.dcm.mediaplayer.plugin;

interface Logger2 {
    void info(String message);

    void error(String message, Exception exception);

    void debug(String message, String detail);

    void warn(String message);

    void verbose(String message, String detail);
}
