package unnamed;

import android.content.Context;
import android.os.Build;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;
import jp.co.ralbedor.android.cypherdrm.license.licenseFolder.DeviceIdentifier;

/**
 * This device and app as a licensee device of the "AND" scheme describes them. Identifiers that
 * apps cannot read (IMEI, eMMC id) are empty.
 */
public class DeviceInfo {

    public String getPackageName() {
        Context context = CypherDrmManager.getAppContext();
        return context != null ? context.getPackageName() : null;
    }

    public String getAppName() {
        return CypherDrmManager.getAppLabel();
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    /** The name the device is listed under for appId: its model name. */
    public String getAlias(String appId) {
        return Build.MODEL;
    }

    public String getAndroidId() {
        return identifier(DeviceIdentifier.IdentifierType.ANDROID_ID);
    }

    public String getSerial() {
        return identifier(DeviceIdentifier.IdentifierType.SERIAL_NUMBER);
    }

    public String getImei() {
        return "";
    }

    public String getEmmc() {
        return "";
    }

    public String getBuild() {
        return Build.DISPLAY;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public String getCpu() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String identifier(DeviceIdentifier.IdentifierType type) {
        DeviceIdentifier id = DeviceIdentifiers.getIdentifier(type);
        return id != null ? id.getValue() : "";
    }
}
