package unnamed;

/**
 * Page location strings: normalized by dropping a leading "./" or "/", and compared with or
 * without their "#anchor".
 */
public final class LocationUtil {
    private LocationUtil() {
    }

    public static String normalize(String location) {
        String result = location;
        while (result.startsWith("./") || result.startsWith("/")) {
            result = result.substring(result.startsWith("./") ? 2 : 1);
        }
        return result;
    }

    public static String stripAnchor(String location) {
        int hash = location.indexOf('#');
        return hash < 0 ? location : location.substring(0, hash);
    }
}
