package ini.dcm.mediaplayer.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values that describe a stream or one of its tracks ("mime", "psshList" ...).
 */
public class MetaData {
    private final Map<String, Object> values = new HashMap<>();

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** The value as text, null when it is not set. */
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    /** The value as a text array, null when it is not set or not an array. */
    public String[] getStringArray(String key) {
        Object value = values.get(key);
        return value instanceof String[] ? (String[]) value : null;
    }

    @Override
    public String toString() {
        return "MetaData" + values;
    }
}
