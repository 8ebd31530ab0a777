/*
 * Records a video size change as width, height, enlargement and timestamp, serialized under four
 * matching JSON keys.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoSizeChanged implements JsonConvertible {
  private final int width;
  private final int height;
  private final int enlargement;
  private final int timestamp;

  /**
   * All four parameters are int, so swapped arguments compile without complaint; keep the order
   * width, height, enlargement, timestamp.
   */
  public VideoSizeChanged(
      int width,
      int height,
      int enlargement,
      int timestamp) {
    this.width = width;
    this.height = height;
    this.enlargement = enlargement;
    this.timestamp = timestamp;
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    return new JSONObject()
        .put("width", width)
        .put("height", height)
        .put("enlargement", enlargement)
        .put("timestamp", timestamp);
  }
}
