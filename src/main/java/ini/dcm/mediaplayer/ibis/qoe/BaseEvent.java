/*
 * Abstract base for the playback events that keeps the event name, session id and timestamp. Its
 * toJsonObject builds the object that each subclass then extends with its own keys.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEvent implements JsonConvertible {
  private final String event;
  private final String sessionId;
  private final int timestamp;

  public BaseEvent(String event, String sessionId, int timestamp) {
    this.event = event;
    this.sessionId = sessionId;
    this.timestamp = timestamp;
  }

  public String getEvent() {
    return event;
  }

  public String getSessionId() {
    return sessionId;
  }

  public int getTimestamp() {
    return timestamp;
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    // Subclasses call this first and keep adding keys to the returned object, so event, sessionId
    // and timestamp lead every event.
    return new JSONObject()
        .put("event", event)
        .put("sessionId", sessionId)
        .put("timestamp", timestamp);
  }
}
