/*
 * Holds one configuration key and value and writes them as a JSON object.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/** One player configuration entry (key and value) reported with QoE events. */
public class Configuration implements JsonConvertible {
    private final String key;
    @Nullable
    private final String value;

    public Configuration(String key, @Nullable String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The value is put only when set, so a null value gives just {"key": ...}.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("key", key);
        if (value != null) {
            out.put("value", value);
        }
        return out;
    }
}
