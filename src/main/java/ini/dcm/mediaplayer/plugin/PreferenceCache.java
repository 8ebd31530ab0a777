/*
 * Stores versioned text entries in a private SharedPreferences file named at construction, using
 * three keys per id: the id followed by _version, _date and _content. load rebuilds an entry only
 * when all three keys hold text. save writes all three keys in one edit, and remove deletes all
 * three together.
 */
package ini.dcm.mediaplayer.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PreferenceCache {
    private final Context context;
    private final String name;
    private final SharedPreferences preferences;

    public PreferenceCache(Context context, String name) {
        this.context = context;
        this.name = name;
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public CacheEntry load(String id) {
        // Missing keys read as null, which TextUtils.isEmpty treats like an empty string, so any
        // absent or empty part makes load return null.
        String cachedVersion = preferences.getString(id + "_version", null);
        String cachedDate = preferences.getString(id + "_date", null);
        String cachedContent = preferences.getString(id + "_content", null);

        if (TextUtils.isEmpty(cachedVersion) || TextUtils.isEmpty(cachedDate) || TextUtils.isEmpty(cachedContent)) {
            return null;
        }

        return new CacheEntry(cachedVersion, cachedDate, cachedContent);
    }

    public void save(String id, CacheEntry entry) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(id + "_version", entry.version);
        // A null date throws NullPointerException here, before any of the three values are
        // applied.
        editor.putString(id + "_date", entry.date.toString());
        editor.putString(id + "_content", entry.content);
        // apply() writes to disk asynchronously, but the in-memory values change at once, so a
        // load right afterwards already sees them.
        editor.apply();
    }

    public void remove(String id) {
        preferences.edit().remove(id + "_version").remove(id + "_date").remove(id + "_content").apply();
    }

    public static class CacheEntry {
        final String version;
        final String content;
        final String date;

        public CacheEntry(String version, String date, String content) {
            this.version = version;
            this.content = content;
            this.date = date;
        }
    }
}
