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
        String s = label.trim();
        while (s.endsWith(":") || s.endsWith("\uFF1A")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }
}
