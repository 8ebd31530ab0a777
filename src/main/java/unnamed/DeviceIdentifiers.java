package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;
import jp.co.ralbedor.android.cypherdrm.license.licenseFolder.DeviceIdentifier;

/**
 * Reads the device identifiers that a licence can be bound to. Returns null for one that this
 * device does not give (the MAC address is not readable by apps).
 */
public class DeviceIdentifiers {

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static DeviceIdentifier getIdentifier(DeviceIdentifier.IdentifierType type) {
        String value = null;
        Context context = CypherDrmManager.getAppContext();
        switch (type) {
            case ANDROID_ID:
                if (context != null) {
                    value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                break;
            case SERIAL_NUMBER:
                value = Build.SERIAL;
                break;
            default:
                break;
        }
        if (value == null || value.length() == 0 || Build.UNKNOWN.equals(value)) {
            return null;
        }
        DeviceIdentifier identifier = new DeviceIdentifier();
        identifier.setType(type);
        identifier.setValue(value);
        return identifier;
    }
}
