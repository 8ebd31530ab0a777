/*
 * Parses and normalizes reading-position strings for MarsView, told apart by prefix or marker:
 * '#epubcfi(' strings, 'char-index(N)' packing item and character indexes into one long, 1-based
 * 'spine-index:N', and URLs with a '#-page-rate-' or '#-acs-position-' fragment. The is/has
 * predicates pick the form; parse methods return null or -1 on input they reject.
 */
package unnamed;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;

import jp.welvimex.android.mars.core.MarsView;

public abstract class LocatorUtils {

    /**
     * Unlike normalizeLocation, this has no null check and no URI normalization: CFI strings lose
     * only the '#', all others are percent-decoded.
     */
    public static String decodeLocation(Uri location) {
        String encodedId = location.toString();
        if (encodedId.startsWith("#epubcfi(")) {
            // for CFI location, just cut off leading '#'
            return encodedId.substring(1);
        } else {
            // for other ones, must decode URL-encoded string
            return Uri.decode(encodedId);
        }
    }

    public static String normalizeLocation(Uri id) {
        if (id == null) {
            return null;
        }
        String encodedId = id.toString();
        if (encodedId.startsWith("#epubcfi(")) {
            // for CFI location, just cut off leading '#'
            return encodedId.substring(1);
        }

        // Normalizing through java.net.URI resolves '.' and '..' path segments; a string URI
        // cannot parse yields null.
        Uri normalized = normalizeUri(id);
        if (normalized == null) {
            return null;
        }

        // a fragment without one of the special prefixes is dropped
        String fragment = id.getFragment();
        // Example: 'a/b.xhtml#intro' returns only the path 'a/b.xhtml', while
        // 'a/b.xhtml#-page-rate-0.5' keeps its fragment.
        if (fragment != null &&
                !fragment.startsWith("-acs-position-") &&
                !fragment.startsWith(PAGE_RATE_FRAGMENT_PREFIX))
        {
            return normalized.getPath();
        }

        return normalized.toString();
    }

    /**
     * Parse a string to a character index.
     *
     * location := 'char-index(' index-pair ')'
     * index-pair := {'0'-'9'}+
     * Higher 32bit encodes item index and lower 32bit encodes character
     * index in the item.
     */
    public static MarsView.CharIndex parseCharIndex(String location) {
        if (!LocatorUtils.isCharIndex(location)) {
            return null;
        }
        // Strips 'char-index(' and the trailing ')', leaving the decimal digits.
        String indexPair = location.substring(
                CHAR_INDEX_PREFIX.length(), location.length() - 1);
        try {
            final long indexes = Long.parseLong(indexPair);
            // Example: 4294967301 = (1 << 32) + 5 gives item 1, character 5; a value where either
            // 32-bit half has its top bit set gives a negative index and is rejected.
            int itemIndex      = (int)(indexes >> 32);
            int characterIndex = (int)(indexes & 0xFFFFFFFFL);
            if (itemIndex < 0 || characterIndex < 0) {
                return null;
            }
            return new MarsView.CharIndex(itemIndex, characterIndex);
        } catch (NumberFormatException e) {
        }
        return null;
    }

    /**
     * Parse a spine-index location to a character index at the start of that item.
     */
    public static MarsView.CharIndex parseSpineLocation(String location) {
        int spineIndex = parseSpineIndex(location);
        // Spine indexes are 1-based, so 'spine-index:3' maps to item 2 at character 0.
        if (spineIndex < 1) return null;
        return new MarsView.CharIndex(spineIndex - 1, 0);
    }

    public static int parseSpineIndex(String location) {
        if (!LocatorUtils.isSpineIndex(location)) return -1;
        int index = -1;
        try {
            index = Integer.parseInt(location.substring(
                    SPINE_INDEX_PREFIX.length()));
        } catch (NumberFormatException e) {
        }
        // Zero, negative and unparsable numbers all collapse to -1.
        return (index > 0) ? index : -1;
    }

    public static MarsView.ItemRate parsePageRate(String location) {
        int rateOffset = location.indexOf(PAGE_RATE_FRAGMENT);
        // indexOf gives -1 when the marker is absent and 0 when the string starts with it; both
        // return null.
        if (rateOffset < 1) {
            return null; // invalid offset. URL should not start with '#'.
        }
        String itemId = location.substring(0, rateOffset);
        // Example: 'item.xhtml#-page-rate-0.25' gives item 'item.xhtml' and rate 0.25; rates
        // outside [0, 1) return null.
        String pageRate = location.substring(rateOffset + PAGE_RATE_FRAGMENT.length());
        try {
            float rate = Float.parseFloat(pageRate);
            if (rate < 0.0f || rate >= 1.0f) {
                return null;
            }
            return new MarsView.ItemRate(itemId, rate);
        } catch (NumberFormatException e) {
        }
        return null;
    }

    public static boolean hasAcsPosition(String location) {
        return location.contains(ACS_POSITION_FRAGMENT);
    }

    public static boolean isCharIndex(String location) {
        return location.startsWith(CHAR_INDEX_PREFIX) && location.endsWith(")");
    }

    public static boolean hasPageRate(String location) {
        return location.contains(PAGE_RATE_FRAGMENT);
    }

    public static boolean isSpineIndex(String location) {
        return location.startsWith(SPINE_INDEX_PREFIX);
    }

    public static Uri normalizeUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        URI javaUri = null;
        try {
            javaUri = new URI(uri.toString()).normalize();
        }
        catch (URISyntaxException e) {
            return null;
        }
        // toASCIIString percent-encodes non-ASCII characters before the string is parsed back into
        // an Android Uri.
        return Uri.parse(javaUri.toASCIIString());
    }

    private static final String ACS_POSITION_FRAGMENT = "#-acs-position-";

    /**
     * Kept without '#' because Uri.getFragment() returns the fragment without it.
     */
    private static final String PAGE_RATE_FRAGMENT_PREFIX = "-page-rate-";
    private static final String PAGE_RATE_FRAGMENT = "#-page-rate-";

    private static final String SPINE_INDEX_PREFIX = "spine-index:";
    private static final String CHAR_INDEX_PREFIX = "char-index(";
}
