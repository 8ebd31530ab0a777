/*
 * Holds an optional app name and version and writes them as a JSON object, leaving out whichever
 * is null. maybeCreate returns null when both are null, so callers get no empty object.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo implements JsonConvertible {

    @Nullable
    private final String name;
    @Nullable
    private final String version;

    @Nullable
    public static AppInfo maybeCreate(@Nullable String name, @Nullable String version) {
        return name != null || version != null ? new AppInfo(name, version) : null;
    }

    private AppInfo(@Nullable String name, @Nullable String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject out = new JSONObject();
        if (name != null) {
            out.put("name", name);
        }
        if (version != null) {
            out.put("version", version);
        }

        return out;
    }
}
