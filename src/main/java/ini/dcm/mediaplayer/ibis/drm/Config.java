package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;
import android.os.Build;

/**
 * Class for handling DRM config.
 */
public abstract class Config {
    /**
     * DRM System
     */
    public enum DrmSystem {
        AndroidMediaDrm,
    }
    /**
     * Default used until initUserAgent runs; it carries no Android version or package name.
     */
    private static String userAgent = "inidrmagent/2.0 (Android)";

    /**
     * Builds the user agent from the Android version and the application's package name.
     */
    public static void initUserAgent(final Context context) {
        String androidVersion = Build.VERSION.RELEASE;
        String appName = "Unknown Application";
        // Any failure here keeps "Unknown Application" so a user agent is always built.
        try {
            appName = context.getApplicationContext()
                    .getApplicationInfo()
                    .packageName;
        } catch (final Exception e) {
            //do nothing
        }
        userAgent = "inidrmagent/2.0 (Android " + androidVersion + "; " + appName + ")";
    }

    public static String getUserAgent() {
        return userAgent;
    }
}
