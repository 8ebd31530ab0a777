/*
 * Builds the "PlaybackEnded" event from the final position, playback time and bitrate mode, plus
 * the error code, optional message and request and response bodies when playback failed. The two
 * public constructors pick the success or the error shape. Both delegate to the private
 * constructor, which records the choice in errorCodePresents. A QoE score object can be attached
 * afterwards with setQoeScore, and it appears in the output only if it is set before toJsonObject
 * runs.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackEnded extends BaseEvent implements JsonConvertible {
  @Nullable private final String errorMessage;
  private final long position;
  private final int playbackTime;
  private final int errorCode;
  /**
   * Set to true only by the error constructor. This flag, not the errorCode value, decides whether
   * the error keys are written, so an error code of 0 is still reported.
   */
  private final boolean errorCodePresents;
  final private String bitrateMode;
  final private String requestBody;
  final private String responseBody;
  /**
   * The only mutable field; while it is null, the qoeScoreInfo key stays out of the JSON.
   */
  private JSONObject qoeScore;

  /** No error */
  public PlaybackEnded(
      String sessionId,
      int timestamp,
      long position,
      int playbackTime,
      String bitrateMode) {
    // The 0 and null error values here are never serialized, because errorCodePresents is false.
    this(sessionId, timestamp, position, playbackTime, false, 0, null, bitrateMode, null, null);
  }

  /** Error event */
  public PlaybackEnded(
      String sessionId,
      int timestamp,
      long position,
      int playbackTime,
      int errorCode,
      @Nullable String errorMessage,
      String bitrateMode,
      String requestBody,
      String responseBody) {
    this(
        sessionId,
        timestamp,
        position,
        playbackTime,
        true,
        errorCode,
        errorMessage,
        bitrateMode,
        requestBody,
        responseBody);
  }

  private PlaybackEnded(
      String sessionId,
      int timestamp,
      long position,
      int playbackTime,
      boolean errorCodePresents,
      int errorCode,
      @Nullable String errorMessage,
      String bitrateMode,
      String requestBody,
      String responseBody) {
    super("PlaybackEnded", sessionId, timestamp);
    this.position = position;
    this.playbackTime = playbackTime;
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.errorCodePresents = errorCodePresents;
    this.bitrateMode = bitrateMode;
    this.requestBody = requestBody;
    this.responseBody = responseBody;
  }

  public void setQoeScore(JSONObject qoeScore) {
    this.qoeScore = qoeScore;
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    JSONObject json = super.toJsonObject().put("position", position).put("playbackTime", playbackTime);

    // The message and both bodies are written only inside the error branch, and each is skipped
    // when null.
    if (errorCodePresents) {
      json.put("errorCode", errorCode);
      if (errorMessage != null) {
        json.put("errorMessage", errorMessage);
      }
      if (requestBody != null) {
        json.put("requestBody", requestBody);
      }
      if (responseBody != null) {
        json.put("responseBody", responseBody);
      }
    }
    json.put("bitrateMode", bitrateMode);

    // The attached score is nested as an object under "qoeScoreInfo", not under the field's own
    // name.
    if (qoeScore != null) {
      json.put("qoeScoreInfo", qoeScore);
    }

    return json;
  }
}
