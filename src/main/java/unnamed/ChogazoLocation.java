package unnamed;

/**
 * Read-only accessors for a core object, a config, a key and a location string.
 */
public interface ChogazoLocation {

    jp.welvimex.android.chogazo.core.link.LinkBox getLinkBox();
    LocationConfig getConfig();
    String getKey();
    String getLocation();
    java.util.List getIdentifiers();
}
