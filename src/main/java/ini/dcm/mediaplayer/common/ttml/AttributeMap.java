/*
 * Base class keeping string attributes in a HashMap; a repeated key replaces its earlier value, so
 * size counts distinct keys.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.util.HashMap;

abstract class AttributeMap {

    protected HashMap attributes;

    public AttributeMap() {
        attributes = new HashMap();
    }

    public void put(String key, String value) {
        attributes.put(key, value);
    }

    public int size() {
        return attributes.size();
    }
}
