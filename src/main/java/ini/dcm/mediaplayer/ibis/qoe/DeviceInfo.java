/*
 * Holds a fixed description of the device, its OS and player, and the display size, and writes
 * every field into a JSON object. getDeviceType is the only field readable outside the JSON.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements JsonConvertible {
    private final String os;
    private final String osVersion;
    private final String player;
    private final String model;
    private final String deviceId;
    private final String deviceType;
    private final int displayWidth;
    private final int displayHeight;

    public DeviceInfo(String os, String osVersion, String player, String model, String deviceId, String deviceType, int displayWidth, int displayHeight) {
        this.os = os;
        this.osVersion = osVersion;
        this.player = player;
        this.model = model;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }

    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject out = new JSONObject();

        // org.json's put removes the key when given a null value, so any null string field is
        // simply absent from the output.
        out.put("os", os);
        out.put("osVersion", osVersion);
        out.put("player", player);
        out.put("model", model);
        out.put("deviceId", deviceId);
        out.put("deviceType", deviceType);
        out.put("displayWidth", displayWidth);
        out.put("displayHeight", displayHeight);

        return out;
    }
}
