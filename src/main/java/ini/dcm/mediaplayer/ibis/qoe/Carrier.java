/*
 * Holds a carrier's name, network type and type detail and turns them into the JSON object used in
 * QoE reports.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/** The mobile carrier of the network: its name, network type and type detail. */
public class Carrier implements JsonConvertible {
    @Nullable
    private final String name;
    @Nullable
    private final String type;
    @Nullable
    private final String detail;

    public Carrier(@Nullable String name, @Nullable String type, @Nullable String detail) {
        this.name = name;
        this.type = type;
        this.detail = detail;
    }

    /**
     * Null fields are left out, so new Carrier("a", null, "b") gives {"name":"a","detail":"b"} and
     * all nulls give {}.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject out = new JSONObject();
        if (name != null) {
            out.put("name", name);
        }
        if (type != null) {
            out.put("type", type);
        }
        if (detail != null) {
            out.put("detail", detail);
        }
        return out;
    }
}
