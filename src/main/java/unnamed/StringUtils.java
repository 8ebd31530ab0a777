package unnamed;

import java.util.regex.Pattern;

/**
 * String helpers for the reader's location strings (CFI-like "path#range" forms).
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** The part of text before the first delimiter, or missing when text has no delimiter. */
    public static String substringBefore(String text, String delimiter, String missing) {
        int index = text.indexOf(delimiter);
        return index < 0 ? missing : text.substring(0, index);
    }

    /** The part of text after the first delimiter, or missing when text has no delimiter. */
    public static String substringAfter(String text, String delimiter, String missing) {
        int index = text.indexOf(delimiter);
        return index < 0 ? missing : text.substring(index + delimiter.length());
    }

    /** Splits text at each occurrence of the literal delimiter. */
    public static String[] split(String text, String delimiter) {
        return text.split(Pattern.quote(delimiter));
    }
}
