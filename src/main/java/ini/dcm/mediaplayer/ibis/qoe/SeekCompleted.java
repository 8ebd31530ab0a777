/*
 * Records a finished seek: its start and target positions, the elapsed time and the timestamp, all
 * written as one JSON object.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class SeekCompleted implements JsonConvertible {
  private final long from;
  private final long to;
  private final long elapsedTime;
  private final int timestamp;

  /**
   * The timestamp comes last, after three long values, so callers must keep this argument order.
   */
  public SeekCompleted(
      long from,
      long to,
      long elapsedTime,
      int timestamp) {
    this.from = from;
    this.to = to;
    this.elapsedTime = elapsedTime;
    this.timestamp = timestamp;
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    return new JSONObject()
        .put("from", from)
        .put("to", to)
        .put("elapsedTime", elapsedTime)
        .put("timestamp", timestamp);
  }
}
