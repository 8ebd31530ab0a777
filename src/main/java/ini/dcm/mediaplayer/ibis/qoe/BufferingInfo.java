/*
 * Records a buffering event as a current time and a duration, and writes both values
 * unconditionally into a two-field JSON object.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class BufferingInfo implements JsonConvertible {
    final int currentTime;
    final long duration;

    public BufferingInfo(int currentTime, long duration) {
        this.currentTime = currentTime;
        this.duration = duration;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject out = new JSONObject();

        out.put("currentTime", currentTime);
        out.put("duration", duration);

        return out;
    }
}
