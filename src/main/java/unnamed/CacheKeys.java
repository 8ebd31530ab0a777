package unnamed;

/**
 * Tile cache keys: a page index and the page's file key, written "index:key".
 */
public final class CacheKeys {
    private CacheKeys() {
    }

    public static String create(int pageIndex, String key) {
        return pageIndex + ":" + key;
    }

    /** The page index of a cache key, or -1 when it has none. */
    public static int getPageIndex(String cacheKey) {
        int colon = cacheKey.indexOf(':');
        if (colon < 1) {
            return -1;
        }
        try {
            return Integer.parseInt(cacheKey.substring(0, colon));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The file key of a cache key; a string without a page index is returned as it is. */
    public static String getKey(String cacheKey) {
        return getPageIndex(cacheKey) < 0 ? cacheKey : cacheKey.substring(cacheKey.indexOf(':') + 1);
    }

    public static String parseKey(String cacheKey) {
        return getKey(cacheKey);
    }

    public static String normalize(String name) {
        return getKey(name);
    }
}
