package unnamed;

/**
 * Read-only accessors for a core object, a config, a key and a location string.
 */
public interface ChogazoLocation {

    jp.welvimex.android.chogazo.core.link.LinkBox getLinkBox();
    LocationConfig getConfig();
    String getKey();
    String getLocation();
    /** The ids a page can be found by; by default its key. */
    default java.util.List getIdentifiers() {
        return java.util.Collections.singletonList(getKey());
    }
}
