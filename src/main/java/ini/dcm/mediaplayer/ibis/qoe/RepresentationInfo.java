package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a fixed representation id and bandwidth and serializes them, through JsonConvertible, into
 * a JSONObject with "id" and "bandwidth" keys, so JsonArrayUtils can gather several into a
 * JSONArray.
 */
public class RepresentationInfo implements JsonConvertible {
    final int id;
    final int bandwidth;

    public RepresentationInfo(int id, int bandwidth) {
        this.id = id;
        this.bandwidth = bandwidth;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject()
                .put("id", this.id)
                .put("bandwidth", this.bandwidth);
    }
}
