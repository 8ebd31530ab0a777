/*
 * Helpers that read a query parameter as a Long and append non-null values as query parameters.
 */
package unnamed;

import android.net.Uri;

public abstract class UriUtil {

    /**
     * Returns null when the parameter is absent; a present but non-numeric value makes
     * Long.parseLong throw NumberFormatException.
     */
    public static Long getQueryLong(Uri uri, String key) {
        Long res = null;
        String text = uri.getQueryParameter(key);
        if (text != null) {
            res = Long.parseLong(text);
        }
        return res;
    }

    public static void appendParam(Uri.Builder builder, String key, Object value) {
        if (value == null) {
            return;
        }
        if (value.toString() == null) {
            return;
        }
        builder.appendQueryParameter(key, value.toString());
    }

}
