/*
 * Immutable reference to one page: the full constructor marks it present, and the no-argument one
 * builds an absent marker with -1 counts and null strings. Accessors for the string and source
 * fields throw RuntimeException when the value is null, so check isPresent first.
 */
package jp.welvimex.android.mars.core;

public class PageRef {
    public final boolean present;
    public final int index;
    public final int count;
    public final String key;
    public final String url;
    public final String label;
    public final MarsView.CssSelector source;

    public PageRef(int index, int count, String key, String url, String label,
                   MarsView.CssSelector source) {
        this.present = true;
        this.index = index;
        this.count = count;
        this.key = key;
        this.url = url;
        this.label = label;
        this.source = source;
    }

    public PageRef() {
        this.present = false;
        this.index = -1;
        this.count = -1;
        this.key = null;
        this.url = null;
        this.label = null;
        this.source = null;
    }

    public String getLabel() {
        if (label == null) {
            throw new RuntimeException();
        }
        return label;
    }

    public MarsView.CssSelector getSource() {
        if (source == null) {
            throw new RuntimeException();
        }
        return source;
    }

    public String getUrl() {
        if (url == null) {
            throw new RuntimeException();
        }
        return url;
    }

    /**
     * Builds the key from url, not from the key field, by joining the first two comma-separated
     * parts and adding ")". Example: "a,b,c" gives "ab)". With fewer than two commas, url is
     * returned unchanged.
     */
    public String getKey() {
        if (url == null) {
            throw new RuntimeException();
        }
        int firstIndex = url.indexOf(",");
        if (firstIndex < 0) {
            return url;
        }
        int secondIndex = url.indexOf(",", firstIndex + 1);
        if (secondIndex < 0) {
            return url;
        }
        String first = url.substring(0, firstIndex);
        String second = url.substring(firstIndex + 1, secondIndex);
        return first + second + ")";
    }

    public int getCount() {
        return count;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The key built by getKey never contains a comma, so this is true exactly when url has at
     * least two commas.
     */
    public boolean isTruncated() {
        if (url == null) {
            throw new RuntimeException();
        }
        return !url.equals(getKey());
    }

    public boolean isPresent() {
        return present;
    }
}
