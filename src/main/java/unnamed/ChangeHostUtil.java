package unnamed;

import ini.dcm.mediaplayer.ibis.MediaLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides host name replacement functionality for URLs.
 * This utility class replaces hostnames in URLs based on a configured replacement list.
 */
public abstract class ChangeHostUtil {

    private static final String TAG = "ChangeHostUtil";

    /**
     * Host replacement rules in JSON format.
     * Keys are host names to replace, values are the replacement host names.
     */
    public static String changeHostList;

    /**
     * Replaces the host name in a URL according to configured rules.
     * If no matching rule is found, the original URL is returned unchanged.
     * This method checks if the URL contains a hostname from the replacement list
     * (prefixed with '/') and replaces it with the corresponding value.
     *
     * @param url The original URL string.
     * @return The URL with the host name replaced, or the original URL if no replacement rule matches.
     */
    public static String replaceHostName(String url) {
        // A null rule string means no replacement is configured, so the URL is returned as given.
        if (changeHostList != null) {
            try {
                // The rule text is parsed again on every call, so a new list from
                // setChangeHostList applies to the next URL.
                JSONObject copy = new JSONObject(changeHostList);
                JSONArray jsonArray = copy.names();
                // names() gives null for an empty object such as "{}", which leaves the URL
                // unchanged.
                if (jsonArray != null) {
                    boolean replaced = false;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String host = jsonArray.optString(i);
                        if (host.isEmpty()) {
                            continue;
                        }
                        if (url.contains("/" + host)) {
                            String replacementHost = copy.optString(host);
                            // An empty value skips this rule, and the search goes on with the next
                            // key.
                            if (!replacementHost.isEmpty()) {
                                String replacedUrl = url.replace(host, replacementHost);
                                MediaLog.debug(TAG, "URL is replaced " + url + " to " + replacedUrl);
                                url = replacedUrl;
                                replaced = true;
                                // Only the first matching rule is applied, and later keys are not
                                // checked.
                                break;
                            }
                        }
                    }
                    if (!replaced) {
                        MediaLog.debug(TAG, "URL is not replaced (not found in host list)");
                    }
                }
            } catch (JSONException e) {
                MediaLog.debug(TAG, "mayReplaceHostName Json file error : " + e);
            }
        }
        return url;
    }

    /**
     * Clears the configured host replacement rule.
     * After calling this method, subsequent calls to {@link #replaceHostName(String)}
     * will return the original URL unchanged.
     */
    public static void clear() {
        MediaLog.debug(TAG, "clear()");
        changeHostList = null;
    }

    /**
     * Sets the host replacement rules.
     * The input should be a JSON object string with host names as keys and replacement host names as values.
     * If the input is null or empty, the replacement rules are cleared.
     *
     * @param changeHostList JSON object string containing host name replacement rules.
     */
    public static void setChangeHostList(String changeHostList) {
        MediaLog.debug(TAG, "setChangeHostList : " + changeHostList);
        // An empty string is stored as null, because parsing "" would throw JSONException on every
        // call.
        if (changeHostList == null || changeHostList.isEmpty()) {
            ChangeHostUtil.changeHostList = null;
        } else {
            ChangeHostUtil.changeHostList = changeHostList;
        }
    }

}
