/*
 * Describes one media track by id, name, media type, optional language and optional
 * representations, for PlaybackStarted's tracks array. The constructor stores the type as its wire
 * string. toJsonObject always writes id, name and type, and adds language and representations only
 * when they are non-null.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class Track implements JsonConvertible {
  public final int id;
  public final String name;
  public final String type;
  @Nullable public final String language;
  @Nullable public final RepresentationInfo[] representations;

  public Track(
      int id,
      String name,
      Types.MediaType type,
      @Nullable String language,
      @Nullable RepresentationInfo[] representations) {
    this.id = id;
    this.name = name;
    this.type = Types.toWireName(type);
    this.language = language;
    this.representations = representations;
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    JSONObject json = new JSONObject().put("id", id).put("name", name).put("type", type);

    if (language != null) {
      json.put("language", language);
    }

    if (representations != null) {
      json.put("representations", JsonArrayUtils.toJsonArray(representations));
    }

    return json;
  }
}
