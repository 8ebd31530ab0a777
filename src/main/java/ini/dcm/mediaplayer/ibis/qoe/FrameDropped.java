/*
 * Records a dropped-frame event: when it happened, the playback position, the render delay and how
 * many frames dropped in a row. All four are written unconditionally into a JSON object.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameDropped implements JsonConvertible {
    final int timestamp;
    final long position;
    final long renderDelay;
    final int consecutiveDrops;

    public FrameDropped(int timestamp, long position, long renderDelay, int consecutiveDrops) {
        this.timestamp = timestamp;
        this.position = position;
        this.renderDelay = renderDelay;
        this.consecutiveDrops = consecutiveDrops;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject out = new JSONObject();

        out.put("timestamp", timestamp);
        out.put("position", position);
        out.put("renderDelay", renderDelay);
        out.put("consecutiveDrops", consecutiveDrops);

        return out;
    }
}
