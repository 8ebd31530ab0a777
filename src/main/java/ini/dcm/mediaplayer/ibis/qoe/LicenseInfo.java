/*
 * Describes one licence acquisition: the DRM system, the licence URL, the elapsed time and whether
 * the licence is offline, all written into a JSON object. A null string field leaves its key out,
 * following org.json.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseInfo implements JsonConvertible {
    final String drmSystem;
    final String laUrl;
    final long elapsedTime;
    final boolean offline;

    public LicenseInfo(String drmSystem, String laUrl, long elapsedTime, boolean offline) {
        this.drmSystem = drmSystem;
        this.laUrl = laUrl;
        this.elapsedTime = elapsedTime;
        this.offline = offline;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject out = new JSONObject();

        out.put("drmSystem", drmSystem);
        out.put("laUrl", laUrl);
        out.put("elapsedTime", elapsedTime);
        out.put("offline", offline);

        return out;
    }
}
