package unnamed;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of the licence dialogs and licence errors, by key, from the bundle
 * unnamed/error_messages.properties. Arguments fill the {0}, {1} ... places of a text.
 */
public final class ErrorMessages {
    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("unnamed.error_messages");

    private ErrorMessages() {
    }

    /** A dialog text. */
    public static String getString(String key, Object... args) {
        return formatMessage(key, args);
    }

    /** The text of an error. */
    public static String getMessage(String key, Object... args) {
        return formatMessage(key, args);
    }

    public static String formatMessage(String key, Object... args) {
        String pattern = TEXTS.getString(key);
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }
}
