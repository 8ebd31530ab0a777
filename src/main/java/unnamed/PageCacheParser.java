/*
 * Turns JSON with a "pagecache" array into PageCountCache objects, each holding layout settings
 * and a list of page counts. parsePageCaches parses the text, parsePageCacheArray walks the array,
 * and parsePageCache validates and maps the short keys of one entry. isSupportedVersion is a
 * separate check; parsing itself never looks at the version.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PageCacheParser {
    /**
     * Malformed JSON returns null, the same result as a document without the array.
     */
    public static PageCountCache[] parsePageCaches(String json) {
        try {
            return parsePageCacheArray(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static PageCountCache[] parsePageCacheArray(JSONObject json) {
        JSONArray pageCacheElements = json.optJSONArray("pagecache");
        if (pageCacheElements == null) {
            return null;
        }
        // Entries that are not objects, or that parsePageCache rejects, are skipped instead of
        // failing the list. For example, {"pagecache":[{"width":600,"height":800,"pn":[3,5]},7]}
        // gives one cache with the defaults "s", "portrait", "equal_scale", 16 and "author" and
        // page counts 3 and 5; the 7 is dropped. If no entry is valid the result is an empty
        // array, not null.
        ArrayList<PageCountCache> caches = new ArrayList<>(pageCacheElements.length());
        int count = pageCacheElements.length();
        for (int j = 0; j < count; j++) {
            JSONObject pageCacheJson = pageCacheElements.optJSONObject(j);
            if (pageCacheJson != null) {
                PageCountCache cache = parsePageCache(pageCacheJson);
                if (cache != null) {
                    caches.add(cache);
                }
            }
        }
        return caches.toArray(new PageCountCache[0]);
    }

    public static boolean isSupportedVersion(String dataStr) {
        try {
            // Only a version of exactly 105 passes; a missing or non-numeric version throws inside
            // the try and gives false.
            return new JSONObject(dataStr).getInt("version") == 105;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Returns null for an unknown "nlm", "do", "st" or "ff" string, for a non-positive width,
     * height or "fs", and for a missing "pn" array. Every other missing field falls back to the
     * default given in its opt call.
     */
    public static PageCountCache parsePageCache(JSONObject data) {
        PageDisplayMode displayMode;
        Orientation displayOrientation;
        PageOrientation pageOrientation;
        FontFamily fontFamily;
        int itemIndex = data.optInt("rfi", 0);
        String nlmStr = data.optString("nlm", "s");
        switch (nlmStr) {
            case "h":
                displayMode = PageDisplayMode.HIDDEN;
                break;
            case "s":
                displayMode = PageDisplayMode.SHOWN_AS_NORMAL_PAGES;
                break;
            default:
                return null;
        }
        int width = data.optInt("width", 0);
        int height = data.optInt("height", 0);
        if (width <= 0 || height <= 0) {
            return null;
        }
        // "is" defaults to 10 and, unlike width, height and "fs", is not range-checked.
        int is = data.optInt("is", 10);
        String orientationStr = data.optString("do", "portrait");
        switch (orientationStr) {
            case "portrait":
                displayOrientation = Orientation.PORTRAIT;
                break;
            case "landscape":
                displayOrientation = Orientation.LANDSCAPE;
                break;
            default:
                return null;
        }
        boolean tps = data.optBoolean("tps", false);
        String stStr = data.optString("st", "equal_scale");
        switch (stStr) {
            case "fill_each_half":
                pageOrientation = PageOrientation.FILL_EACH_HALF;
                break;
            case "equal_scale":
                pageOrientation = PageOrientation.EQUAL_SCALE;
                break;
            case "join_center":
                pageOrientation = PageOrientation.JOIN_CENTER;
                break;
            default:
                return null;
        }
        int fontSize = data.optInt("fs", 16);
        if (fontSize <= 0) {
            return null;
        }
        String ffStr = data.optString("ff", "author");
        switch (ffStr) {
            case "author":
                fontFamily = FontFamily.DEFAULT;
                break;
            case "sans":
                fontFamily = FontFamily.SANS_SERIF;
                break;
            case "serif":
                fontFamily = FontFamily.SERIF;
                break;
            default:
                return null;
        }
        // "lh" defaults to -1.0 when absent and is stored as given.
        float dpiLineHeight = (float) data.optDouble("lh", -1.0d);
        float dpiTextScale = (float) data.optDouble("ts", 1.0d);
        boolean ruby = data.optBoolean("ruby", false);
        // The margins default to 24 top and bottom and 10 left and right; they are not validated,
        // so negative values pass through.
        int marginTop = data.optInt("mt", 24);
        int marginBottom = data.optInt("mb", 24);
        int marginLeft = data.optInt("ml", 10);
        int marginRight = data.optInt("mr", 10);
        String userStyle = data.optString("uss", "");
        JSONArray pageNumbers = data.optJSONArray("pn");
        if (pageNumbers == null) {
            return null;
        }
        int[] numbers = new int[pageNumbers.length()];
        // A non-numeric entry in "pn" becomes 0 through optInt instead of rejecting the entry.
        for (int i = 0; i < pageNumbers.length(); i++) {
            numbers[i] = pageNumbers.optInt(i);
        }
        PageCountCache pageCache = new PageCountCache();
        pageCache.setItemIndex(itemIndex);
        pageCache.setDisplayMode(displayMode);
        pageCache.setWidth(width);
        pageCache.setHeight(height);
        pageCache.setIs(is);
        pageCache.setOrientation(displayOrientation);
        pageCache.setTps(tps);
        pageCache.setPageOrientation(pageOrientation);
        pageCache.setFontSize(fontSize);
        pageCache.setFontFamily(fontFamily);
        pageCache.setLineHeight(dpiLineHeight);
        pageCache.setTextScale(dpiTextScale);
        pageCache.setRuby(ruby);
        pageCache.setMarginTop(marginTop);
        pageCache.setMarginBottom(marginBottom);
        pageCache.setMarginLeft(marginLeft);
        pageCache.setMarginRight(marginRight);
        // The "uss" text is appended after the built-in rules. Under the normal CSS cascade, its
        // rules override built-in rules of equal specificity and importance. If "uss" is missing,
        // the built-in rules stand alone.
        pageCache.setStyleSheet("div, p, span, img, svg { max-width: 100%; max-height: 100%; }img, svg { max-height: 95% !important; }body { margin: 0; width: auto !important; height: auto !important; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }pre { white-space: pre-wrap; word-break: break-all; }rt { user-select:none; }* { border-width: initial; outline-width: initial; }fieldset, input, iframe { border-width: 2px; }textarea, input[type=\"color\" i], select, hr { border-width: 1px; }input[type=\"range\" i] { border-width: initial; }" + userStyle);
        // A shorter base sheet, with the same user rules appended.
        pageCache.setBaseStyleSheet("body { margin: 0; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }* { border-width: initial; outline-width: initial; }" + userStyle);
        pageCache.setPageCounts(numbers);
        return pageCache;
    }
}
