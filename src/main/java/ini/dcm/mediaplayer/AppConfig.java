package ini.dcm.mediaplayer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The player library's process-wide settings: string values by key (for example
 * "player.supportedMediaDrmScheme", "player.userAgent", "drm.config.retry"), set through
 * MediaPlayer.setDrmConfig and read by the player and its DRM parts.
 */
public final class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /** The value of the key, an empty string when it was never set. */
    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    /** Sets the key; a null value removes it. */
    public void putString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
