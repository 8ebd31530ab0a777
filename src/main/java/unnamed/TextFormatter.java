package unnamed;

/**
 * Turns a field label such as "User ID:" into the text used inside hints and messages: the
 * trailing colon and surrounding blanks go.
 */
public class TextFormatter {

    public static String format(String label) {
        if (label == null) {
            return "";
        }
        String text = label.trim();
        while (text.endsWith(":") || text.endsWith("\uFF1A")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        return text;
    }
}
