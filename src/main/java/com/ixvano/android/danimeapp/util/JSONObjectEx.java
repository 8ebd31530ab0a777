package com.ixvano.android.danimeapp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject with readers that tell an absent value (null or the fallback) from a value of the
 * wrong type (JSONException).
 */
public class JSONObjectEx extends JSONObject {

    public JSONObjectEx(String json) throws JSONException {
        super(json);
    }

    /**
     * @return the int value, or null when the name is absent or null
     * @throws JSONException when the value is not a number
     */
    public Integer optIntEx(String name) throws JSONException {
        return isNull(name) ? null : getInt(name);
    }

    public int optIntEx(String name, int fallback) throws JSONException {
        return isNull(name) ? fallback : getInt(name);
    }

    /**
     * @return the long value, or null when the name is absent or null
     * @throws JSONException when the value is not a number
     */
    public Long optLongEx(String name) throws JSONException {
        return isNull(name) ? null : getLong(name);
    }

    public long optLongEx(String name, long fallback) throws JSONException {
        return isNull(name) ? fallback : getLong(name);
    }

    /**
     * @return the value as text, or null when the name is absent or null (callers test for null,
     *         e.g. an episode without nextContentInfoUri has no next episode)
     */
    @Override
    public String optString(String name) {
        return isNull(name) ? null : super.optString(name);
    }

    /**
     * @return the value as text, whatever its type, or null when the name is absent or null
     */
    public String getValueToString(String name) {
        return isNull(name) ? null : opt(name).toString();
    }
}
