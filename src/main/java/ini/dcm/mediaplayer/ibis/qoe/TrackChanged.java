/*
 * Records a track switch: when it happened, the media type, the language and an optional name.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackChanged implements JsonConvertible {
  final int timestamp;
  final String type;
  final String language;
  @Nullable final String name;

  public TrackChanged(
      int timestamp,
      Types.MediaType type,
      String language,
      @Nullable String name) {
    this.timestamp = timestamp;
    // MediaType.audio, for example, is kept as "audio". Unlike name, language is put without a
    // null check, so a null language just drops its key.
    this.type = Types.toWireName(type);
    this.language = language;
    this.name = name;
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    JSONObject json = new JSONObject()
        .put("timestamp", timestamp)
        .put("type", type)
        .put("language", language);

    if (name != null) {
      json.put("name", name);
    }

    return json;
  }
}
