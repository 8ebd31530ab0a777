/*
 * Serializes page count caches to a JSON string of the form {"pagecache": [...]}, one object per
 * cache with short keys, and returns null when building the JSON fails.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes page count caches as the JSON that PageCacheParser reads ({"pagecache": [...]}).
 */
public final class PageCacheData {
    private PageCacheData() {
    }

    public static String serialize(PageCountCache[] caches) {
        JSONArray array = new JSONArray();
        try {
            for (PageCountCache cache : caches) {
                JSONObject json = new JSONObject();
                json.put("rfi", cache.getItemIndex());
                // Only HIDDEN writes "h"; every other mode, null included, writes "s".
                json.put("nlm", cache.getDisplayMode() == PageDisplayMode.HIDDEN ? "h" : "s");
                json.put("width", cache.getWidth());
                json.put("height", cache.getHeight());
                json.put("do", cache.getOrientation() == Orientation.LANDSCAPE ? "landscape" : "portrait");
                // Null writes "equal_scale"; otherwise the enum name is lower-cased with
                // Locale.US, so the device locale cannot change the letters.
                json.put("st", cache.getPageOrientation() == null ? "equal_scale" : cache.getPageOrientation().name().toLowerCase(java.util.Locale.US));
                json.put("fs", cache.getFontSize());
                // Any family other than SANS_SERIF or SERIF, null included, writes "author".
                json.put("ff", cache.getFontFamily() == FontFamily.SANS_SERIF ? "sans" : cache.getFontFamily() == FontFamily.SERIF ? "serif" : "author");
                json.put("lh", cache.getLineHeight());
                json.put("mt", cache.getMarginTop());
                json.put("mb", cache.getMarginBottom());
                json.put("ml", cache.getMarginLeft());
                json.put("mr", cache.getMarginRight());
                JSONArray numbers = new JSONArray();
                // Null counts become an empty "pn" array.
                if (cache.getPageCounts() != null) {
                    for (int n : cache.getPageCounts()) {
                        numbers.put(n);
                    }
                }
                json.put("pn", numbers);
                array.put(json);
            }
            return new JSONObject().put("pagecache", array).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
