/*
 * Builds the "PlaybackUpdated" event. It combines a snapshot of bandwidth estimate, buffer level,
 * position and decoding times with arrays of sub-event records for network, track, quality,
 * dropped-frame, buffering, video-size, user, seek and fragment data. Everything arrives
 * ready-made through the single constructor. toJsonObject converts each array with
 * JsonArrayUtils.toJsonArray under its own key. Only cellId, adEvents and adError are conditional:
 * cellId is dropped when it is -1, and the two ad parts are dropped when null.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackUpdated extends BaseEvent implements JsonConvertible {
  private final long estimatedBandwidth;
  private final int bufferedDuration;
  private final long currentPosition;
  private final long maxDecodingTime;
  private final long avgDecodingTime;
  private final NetworkChanged[] networkChanged;
  private final TrackChanged[] trackChanged;
  private final QualityChanged[] qualityChanged;
  private final FrameDropped[] frameDropped;
  private final int networkErrors;
  private final BufferingInfo[] bufferings;
  private final VideoSizeChanged[] videoSizeChangedEvents;
  private final UserEvent[] userEvents;
  private final SeekCompleted[] seekCompletedEvents;
  private final int cellId;
  private final Fragment[] fragments;
  @Nullable private final AdEvent2[] adEvents;
  /**
   * A single ad error nested as one object under "adError", unlike the ad events, which form an
   * array.
   */
  @Nullable private final ErrorEvent adError;

  public PlaybackUpdated(
      String sessionId,
      int timestamp,
      long estimatedBandwidth,
      int bufferedDuration,
      long currentPosition,
      long maxDecodingTime,
      long avgDecodingTime,
      NetworkChanged[] networkChanged,
      TrackChanged[] trackChanged,
      QualityChanged[] qualityChanged,
      FrameDropped[] frameDropped,
      int networkErrors,
      BufferingInfo[] bufferings,
      VideoSizeChanged[] videoSizeChangedEvents,
      UserEvent[] userEvents,
      SeekCompleted[] seekCompletedEvents,
      int cellId,
      Fragment[] fragments,
      @Nullable AdEvent2[] adEvents,
      @Nullable ErrorEvent adError) {
    super("PlaybackUpdated", sessionId, timestamp);
    this.estimatedBandwidth = estimatedBandwidth;
    this.bufferedDuration = bufferedDuration;
    this.currentPosition = currentPosition;
    this.maxDecodingTime = maxDecodingTime;
    this.avgDecodingTime = avgDecodingTime;
    this.networkChanged = networkChanged;
    this.trackChanged = trackChanged;
    this.qualityChanged = qualityChanged;
    this.frameDropped = frameDropped;
    this.networkErrors = networkErrors;
    this.bufferings = bufferings;
    this.videoSizeChangedEvents = videoSizeChangedEvents;
    this.userEvents = userEvents;
    this.seekCompletedEvents = seekCompletedEvents;
    this.cellId = cellId;
    this.fragments = fragments;
    this.adEvents = adEvents;
    this.adError = adError;
  }

  /**
   * Returns the stored array itself, so a caller's changes to its elements show up in later
   * serialization.
   */
  public BufferingInfo[] getBufferings() {
    return bufferings;
  }

  public Fragment[] getFragments() {
    return fragments;
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    // Two keys differ from their field names: videoSizeChangedEvents goes out as
    // "videoSizeChanged" and seekCompletedEvents as "seekCompleted". The other arrays use their
    // field names.
    JSONObject json = super.toJsonObject().put("estimatedBandwidth", estimatedBandwidth)
        .put("bufferedDuration", bufferedDuration)
        .put("currentPosition", currentPosition)
        .put("maxDecodingTime", maxDecodingTime)
        .put("avgDecodingTime", avgDecodingTime)
        .put("networkChanged", JsonArrayUtils.toJsonArray(networkChanged))
        .put("trackChanged", JsonArrayUtils.toJsonArray(trackChanged))
        .put("qualityChanged", JsonArrayUtils.toJsonArray(qualityChanged))
        .put("frameDropped", JsonArrayUtils.toJsonArray(frameDropped))
        .put("networkErrors", networkErrors)
        .put("bufferings", JsonArrayUtils.toJsonArray(bufferings))
        .put("videoSizeChanged", JsonArrayUtils.toJsonArray(videoSizeChangedEvents))
        .put("userEvents", JsonArrayUtils.toJsonArray(userEvents))
        .put("seekCompleted", JsonArrayUtils.toJsonArray(seekCompletedEvents));

    // -1 means there is no cell id: 4021 is written as "cellId":4021, while -1 leaves the key out.
    if (cellId != -1) {
      json.put("cellId", cellId);
    }
    json.put("fragments", JsonArrayUtils.toJsonArray(fragments));

    // Ad events are added only when an array was passed; a null array omits the key entirely.
    if (adEvents != null) {
      json.put("adEvents", JsonArrayUtils.toJsonArray(adEvents));
    }
    if (adError != null) {
      json.put("adError", adError.toJsonObject());
    }
    return json;
  }
}
