package unnamed;

/** Texts that the native plugins pass to their info listener about script updates. */
public final class MessageTextHelper {
    private MessageTextHelper() {
    }

    /** The text telling that an update of the named plugin script was requested. */
    public static String buildUpdateMessage(String pluginName) {
        return "plugin script update requested: " + pluginName;
    }

    /** The text telling that the named plugin script was updated (its result is passed beside). */
    public static String toMessage(String pluginName) {
        return "plugin script updated: " + pluginName;
    }
}
