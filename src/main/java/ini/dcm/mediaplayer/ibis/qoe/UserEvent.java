/*
 * Records a user action with its timestamp and playback position, and stores the action as its
 * wire name.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User Action Event
 */
public class UserEvent implements JsonConvertible {
  final int timestamp;
  final long position;
  final String action;

  public UserEvent(
      int timestamp,
      long position,
      Types.ActionType action) {
    this.timestamp = timestamp;
    this.position = position;
    // ActionType.unknown, for example, is stored as "unused", the string its annotation carries.
    this.action = Types.toWireName(action);
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    return new JSONObject()
        .put("timestamp", timestamp)
        .put("position", position)
        .put("action", action);
  }
}
