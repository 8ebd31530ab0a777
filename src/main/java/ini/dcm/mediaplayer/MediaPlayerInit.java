/*
 * Runs one-time startup under the class lock: the first call resets the media log level and logs
 * rather than throws on failure, while later calls return at once.
 */
package ini.dcm.mediaplayer;

abstract class MediaPlayerInit {

    private static boolean initialized;

    public static synchronized void ensureInitialized() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            MediaLog.resetLogLevel();
        } catch (Throwable err) {
            MediaLog.e("MediaPlayer", "initialization failure");
        }
    }
}
