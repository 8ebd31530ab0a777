/*
 * Plugin exception for user-script failures: every constructor passes 1 as the second argument to
 * PluginException and keeps a separate errorCode, which defaults to -1 when none is given.
 */
package ini.dcm.mediaplayer.plugin;

public class UserPluginException extends PluginException {
    private final int errorCode;

    public UserPluginException(String message, Throwable cause) {
        this(-1, message, cause);
    }

    public UserPluginException(String message) {
        this(-1, message);
    }

    public UserPluginException(int errorCode, String message)
    {
        super(message, 1);
        this.errorCode = errorCode;
    }

    public UserPluginException(int errorCode, String message, Throwable cause)
    {
        super(message, 1, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
