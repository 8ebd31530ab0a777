/*
 * Static helpers for JSON request fields. Getters tell a missing field from a present one:
 * required getters throw, and optional getters give null or an empty map. Putters turn the
 * JSONException that put declares into an IllegalStateException, so callers need not catch it.
 */
package unnamed;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes the sign-in SDK's request fields in JSON objects.
 */
public final class JsonHelper {
    private JsonHelper() {
    }

    /**
     * Checking has first gives an error message naming the field. A present value still goes
     * through getString.
     */
    public static String getRequiredString(JSONObject json, String field) throws JSONException {
        if (!json.has(field)) {
            throw new JSONException("field \"" + field + "\" not found in json object");
        }
        return json.getString(field);
    }

    /**
     * A field present as JSON null reads as null, the same as a missing field.
     */
    public static String getOptionalString(JSONObject json, String field) throws JSONException {
        if (!json.has(field) || json.isNull(field)) {
            return null;
        }
        return json.getString(field);
    }

    public static Uri getRequiredUri(JSONObject json, String field) throws JSONException {
        return Uri.parse(getRequiredString(json, field));
    }

    /**
     * Keys keep the nested object's iteration order. A missing or null field gives an empty map
     * that the caller can still add to.
     */
    public static Map<String, String> getOptionalMap(JSONObject json, String field) throws JSONException {
        Map<String, String> map = new LinkedHashMap<>();
        if (!json.has(field) || json.isNull(field)) {
            return map;
        }
        JSONObject object = json.getJSONObject(field);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }

    /**
     * A null value fails the precondition check before put is reached.
     */
    public static void putString(JSONObject json, String field, String value) {
        Preconditions.checkNotNull(value, "value must not be null");
        try {
            json.put(field, value);
        } catch (JSONException ex) {
            throw new IllegalStateException("JSONException thrown in violation of contract", ex);
        }
    }

    /**
     * Null values are skipped, so the field stays absent instead of failing the null check in
     * putString.
     */
    public static void putOptionalString(JSONObject json, String field, String value) {
        if (value != null) {
            putString(json, field, value);
        }
    }

    public static void putObject(JSONObject json, String field, JSONObject value) {
        Preconditions.checkNotNull(value, "value must not be null");
        try {
            json.put(field, value);
        } catch (JSONException ex) {
            throw new IllegalStateException("JSONException thrown in violation of contract", ex);
        }
    }

    /**
     * Keys and values pass through String.valueOf, so {1=true} gives {"1":"true"} and a null key
     * or value becomes the text "null". A null map gives an empty object.
     */
    public static JSONObject toJsonObject(Map<?, ?> map) {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                putString(json, String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return json;
    }
}
