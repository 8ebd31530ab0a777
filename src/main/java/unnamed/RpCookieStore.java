package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the RP cookies last written into the WebView ({"domain", "cookie"} entries), so that logout
 * can delete them again.
 */
public final class RpCookieStore {
    private static final String KEY = "rp_cookie_set";

    private final SharedPreferences prefs;

    private RpCookieStore(Context context) {
        prefs = context.getSharedPreferences("dac_inf", Context.MODE_PRIVATE);
    }

    public static RpCookieStore getInstance(Context context) {
        return new RpCookieStore(context.getApplicationContext());
    }

    public void save(JSONArray cookies) {
        prefs.edit().putString(KEY, cookies.toString()).apply();
    }

    /** The saved entries, or null when none are saved. */
    public JSONArray load() throws JSONException {
        String saved = prefs.getString(KEY, null);
        return saved == null ? null : new JSONArray(saved);
    }

    public void clear() {
        prefs.edit().remove(KEY).apply();
    }
}
