/*
 * Carries a plugin failure with an integer reason from the REASON_ constants. Constructors without
 * a reason use REASON_COMMON, and getReason returns the stored code.
 */
package ini.dcm.mediaplayer.plugin;

public class PluginException extends Exception {
    public final static int REASON_COMMON = 0;
    public final static int REASON_USER = 1;
    public final static int REASON_AUTHENTICATION_FAILURE = 2;
    public final static int REASON_PREPARATION_TIMEOUT = 3;
    private final int reason;

    public PluginException(String message, Throwable cause) {
        this(message, REASON_COMMON, cause);
    }
    public PluginException(String message) {
        this(message, REASON_COMMON);
    }
    public PluginException(String message, int reason) {
        super(message);
        this.reason = reason;
    }
    public PluginException(String message, int reason, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
