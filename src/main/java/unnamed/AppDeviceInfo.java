/*
 * Copies the id and subscheme of an AppDefinedDevice into public string fields after handing the
 * device to the BaseDeviceInfo constructor; the no-argument constructor leaves both as empty
 * strings.
 */
package unnamed;

import jp.co.ralbedor.android.cypherdrm.license.model.device.AppDefinedDevice;

public class AppDeviceInfo extends BaseDeviceInfo {
    public String deviceId      = "";
    public String subscheme     = "";

    public AppDeviceInfo(AppDefinedDevice device) {
        super(device);

        deviceId = device.getId();
        subscheme = device.getSubscheme();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSubscheme() {
        return subscheme;
    }

    public AppDeviceInfo() {
    }
}
