/*
 * Records a quality switch as timestamp, position and bandwidth, and is the element type of
 * PlaybackUpdated's qualityChanged array.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class QualityChanged implements JsonConvertible {
  final int timestamp;
  final long position;
  final int bandwidth;

  public QualityChanged(int timestamp, long position, int bandwidth) {
    this.timestamp = timestamp;
    this.position = position;
    this.bandwidth = bandwidth;
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    return new JSONObject()
        .put("timestamp", timestamp)
        .put("position", position)
        .put("bandwidth", bandwidth);
  }
}
