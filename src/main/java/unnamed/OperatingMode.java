package unnamed;

/**
 * The app's operating modes, stored as their int value in Pref "operating_mode". The safe modes
 * mark the web user agent with a suffix.
 */
public enum OperatingMode {
    NORMAL(0, ""),
    SAFE_MODE_USER(1, " SafeMode"),
    SAFE_MODE_BLACK_LIST(2, " SafeMode");

    private final int value;
    private final String userAgentSuffix;

    OperatingMode(int value, String userAgentSuffix) {
        this.value = value;
        this.userAgentSuffix = userAgentSuffix;
    }

    public int value() {
        return value;
    }

    public String getUserAgentSuffix() {
        return userAgentSuffix;
    }

    /** An unknown value is NORMAL. */
    public static OperatingMode fromValue(int value) {
        for (OperatingMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return NORMAL;
    }

    public static boolean isSafeMode(OperatingMode mode) {
        return mode != NORMAL;
    }
}
