/*
 * Records a network change with its time, the new network type and a delay. The type is converted
 * to a string by Types.toWireName at construction, and toJsonObject writes that stored string.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkChanged implements JsonConvertible {
    final int timestamp;
    final String type;
    final long delay;


    public NetworkChanged(int timestamp, Types.NetworkType type, long delay) {
        this.timestamp = timestamp;
        this.type = Types.toWireName(type);
        this.delay = delay;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject out = new JSONObject();

        out.put("timestamp", timestamp);
        out.put("type", type);
        out.put("delay", delay);

        return out;
    }
}
