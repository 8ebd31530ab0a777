/*
 * Holds an optional content title and id and writes them as a JSON object without the null ones.
 * maybeCreate returns null when both are null; otherwise either value may still be null.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentInfo implements JsonConvertible {

    @Nullable
    private final String title;
    @Nullable
    private final String id;

    public static ContentInfo maybeCreate(String title, String id) {
        return title != null || id != null ? new ContentInfo(title, id) : null;
    }

    private ContentInfo(@Nullable String title, String id) {
        this.title = title;
        this.id = id;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject out = new JSONObject();
        if (title != null) {
            out.put("title", title);
        }
        if (id != null) {
            out.put("id", id);
        }
        return out;
    }
}
