/*
 * Holds one ad event and serializes it under the keys timestamp, id, duration and action.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEvent2 implements JsonConvertible {
  final int timestamp;
  final String adId;
  final int duration;
  final String action;

  public AdEvent2(int timestamp, String adId, int duration, Types.AdEventType action) {
    this.timestamp = timestamp;
    this.adId = adId;
    this.duration = duration;
    // Stores the enum's wire string, which is null when no WireName is found; org.json drops a key
    // put with a null value.
    this.action = Types.toWireName(action);
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    return new JSONObject()
        .put("timestamp", timestamp)
        .put("id", adId)
        .put("duration", duration)
        .put("action", action);
  }
}
