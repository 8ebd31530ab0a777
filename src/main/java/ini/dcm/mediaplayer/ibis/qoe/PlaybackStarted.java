/*
 * Builds the "PlaybackStarted" event, which describes how playback got ready: player status,
 * device and network details, content and redirect URLs, configurations, license, preparation and
 * startup times, duration, tracks, and optional user, app, content and ad data. The constructor
 * turns the status enum into its wire string once. toJsonObject then nests each helper's own
 * toJsonObject and passes arrays through JsonArrayUtils.toJsonArray. Nullable parts are left out
 * when null, and the others are put unconditionally.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackStarted extends BaseEvent implements JsonConvertible {

  private final DeviceInfo deviceInfo;
  @Nullable private final NetworkInfo networkInfo;
  private final String contentUrl;
  @Nullable private final String redirectUrl;
  private final Configuration[] configuration;
  /**
   * The field shares its name with its type. In expressions the variable wins, so
   * LicenseInfo.toJsonObject() below calls the instance method on this field.
   */
  @Nullable private final LicenseInfo LicenseInfo;
  private final long preparationTime;
  private final long startupTime;
  private final long duration;
  @Nullable
  private final Track[] tracks;
  @Nullable private final String userInfo;
  @Nullable private final AppInfo appInfo;
  @Nullable private final ContentInfo contentInfo;
  private final String status;
  @Nullable private final AdTimestamps adInfo;

  public PlaybackStarted(
      String sessionId,
      int timestamp,
      @NonNull Types.PlayerStatusType status,
      DeviceInfo deviceInfo,
      @Nullable NetworkInfo networkInfo,
      String contentUrl,
      @Nullable String redirectUrl,
      Configuration[] configuration,
      @Nullable LicenseInfo LicenseInfo,
      long preparationTime,
      long startupTime,
      long duration,
      @Nullable Track[] tracks,
      @Nullable String userInfo,
      @Nullable AppInfo appInfo,
      @Nullable ContentInfo contentInfo,
      @Nullable AdTimestamps adInfo) {
    super("PlaybackStarted", sessionId, timestamp);
    // If the wire-name lookup fails, status is stored as null, and putting it later drops the
    // "status" key.
    this.status = Types.toWireName(status);
    this.deviceInfo = deviceInfo;
    this.networkInfo = networkInfo;
    this.contentUrl = contentUrl;
    this.redirectUrl = redirectUrl;
    this.configuration = configuration;
    this.LicenseInfo = LicenseInfo;
    this.preparationTime = preparationTime;
    this.startupTime = startupTime;
    this.duration = duration;
    this.tracks = tracks;
    this.userInfo = userInfo;
    this.appInfo = appInfo;
    this.contentInfo = contentInfo;
    this.adInfo = adInfo;
  }

  public Configuration[] getConfiguration() {
    return configuration;
  }

  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  public long getDuration() {
    return duration;
  }

  public long getStartupTime() {
    return startupTime;
  }

  public String getStatus() {
    return status;
  }

  @Nullable
  public Track[] getTracks() {
    return tracks;
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    // deviceInfo is dereferenced without a null check, so it must be non-null or serialization
    // throws NullPointerException.
    JSONObject json = super.toJsonObject().put("status", status).put("deviceInfo", deviceInfo.toJsonObject());

    if (networkInfo != null) {
      json.put("networkInfo", networkInfo.toJsonObject());
    }
    json.put("contentUrl", contentUrl);

    if (redirectUrl != null) {
      json.put("redirectUrl", redirectUrl);
    }
    // The array field is written under the plural key "configurations", even when every optional
    // part is absent.
    json.put("configurations", JsonArrayUtils.toJsonArray(configuration));

    if (LicenseInfo != null) {
      json.put("licenseInfo", LicenseInfo.toJsonObject());
    }

    json.put("preparationTime", preparationTime)
        .put("startupTime", startupTime)
        .put("duration", duration);

    if (tracks != null) {
      json.put("tracks", JsonArrayUtils.toJsonArray(tracks));
    }

    if (userInfo != null) {
      json.put("userInfo", userInfo);
    }

    if (appInfo != null) {
      json.put("appInfo", appInfo.toJsonObject());
    }

    if (contentInfo != null) {
      json.put("contentInfo", contentInfo.toJsonObject());
    }

    if (adInfo != null) {
      json.put("adInfo", adInfo.toJsonObject());
    }

    return json;
  }
}
