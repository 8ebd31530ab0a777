package unnamed;

/**
 * Read-only accessors for a core object, a config, a key and a location string.
 */
public interface ChogazoLocation {

    jp.welvimex.android.chogazo.core.b getCore();
    LocationConfig getConfig();
    String getKey();
    String getLocation();
}
