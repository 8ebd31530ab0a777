/*
 * Pairs an optional client timestamp with an optional server timestamp and serializes only the
 * ones that are set.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class AdTimestamps {
  final int clientTimestamp;
  final int serverTimestamp;

  public AdTimestamps(
      int clientTimestamp,
      int serverTimestamp) {
    this.clientTimestamp = clientTimestamp;
    this.serverTimestamp = serverTimestamp;
  }

  public JSONObject toJsonObject() throws JSONException {
    JSONObject json = new JSONObject();
    // -1 marks an unset value: (1200, -1) yields {"clientTimestamp":1200}, and (-1, -1) yields an
    // empty object.
    if (clientTimestamp != -1) {
      json.put("clientTimestamp", clientTimestamp);
    }
    if (serverTimestamp != -1) {
      json.put("serverTimestamp", serverTimestamp);
    }
    return json;
  }
}
