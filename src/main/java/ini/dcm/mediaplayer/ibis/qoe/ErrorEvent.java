/*
 * Pairs a timestamp with an error code and serializes them as a two-key JSON object.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorEvent {
  final int timestamp;
  final int errorCode;

  public ErrorEvent(int timestamp, int errorCode) {
    this.timestamp = timestamp;
    this.errorCode = errorCode;
  }

  /**
   * PlaybackUpdated calls this directly for its adError key.
   */
  public JSONObject toJsonObject() throws JSONException {
    return new JSONObject()
        .put("timestamp", timestamp)
        .put("errorCode", errorCode);
  }
}
