package unnamed;

import android.content.Context;

import java.util.Map;

/**
 * The DRM library of DrmManager's test mode (DrmManager.isTestMode): it checks the configuration
 * as the library does and keeps no licences, so content opened through it gets no licence.
 */
public class StubDrm {
    public static final String CONFIG_ACCESS_CODE = "CONFIG_ACCESS_CODE";
    public static final String CONFIG_SALT = "CONFIG_SALT";
    public static final String CONFIG_APPLICATION_CONTEXT = "CONFIG_APPLICATION_CONTEXT";
    public static final String CONFIG_URD_FILE_RESOURCE_ID = "CONFIG_URD_FILE_RESOURCE_ID";

    /** 0 when the configuration is complete, else the library's code for the missing entry. */
    public static int initialize(Map<String, Object> config) {
        if (!(config.get(CONFIG_APPLICATION_CONTEXT) instanceof Context)) {
            return 11;
        }
        if (!(config.get(CONFIG_ACCESS_CODE) instanceof String)) {
            return 10;
        }
        if (!(config.get(CONFIG_URD_FILE_RESOURCE_ID) instanceof Integer)) {
            return 12;
        }
        if (!(config.get(CONFIG_SALT) instanceof Integer)) {
            return 4;
        }
        return 0;
    }

    /** There are no stored licences to clear. */
    public static boolean clearLicense(Context context) {
        return true;
    }
}
