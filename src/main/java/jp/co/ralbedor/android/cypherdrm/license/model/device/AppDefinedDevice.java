/*
 * Device record whose identity is an id supplied by the application plus a subscheme such as
 * SUBSCHEME_TYPE_SIM. Both must equal the other record's for a major match. The base scheme is
 * always "APP", and the file type is APPDEFINED_DEVICE_FILE.
 */
package jp.co.ralbedor.android.cypherdrm.license.model.device;

import unnamed.ArcDeviceUtils;
import unnamed.FileType;

public class AppDefinedDevice extends LicenseeDevice {
    public static final String SUBSCHEME_TYPE_SIM = "SIM";

    private String subscheme = "";
    private String id = "";

    public AppDefinedDevice() {
        super();
    }

    public AppDefinedDevice(String serviceId, String deviceId) {
        super(FileType.APPDEFINED_DEVICE_FILE, SCHEME_TYPE_APPDEFINED, serviceId, deviceId);
    }

    public AppDefinedDevice(String scheme, String serviceId, String appName, String appVerName,
                            String appVerNum, String libName, String libVersion) {
        // The scheme argument does not reach the base class, which always gets "APP".
        super(FileType.APPDEFINED_DEVICE_FILE, SCHEME_TYPE_APPDEFINED, serviceId, appName,
                appVerName, appVerNum, libName, libVersion);

        // A null or zero-byte value keeps the "" default.
        if (!ArcDeviceUtils.isNullOrZeroBytes(scheme)) {
            this.subscheme = scheme;
        }
    }

    public String getContentId() {
        return null;
    }

    public String getId() {
        return this.id;
    }

    public String getLicenseId() {
        return null;
    }

    public String getMainId() {
        return this.id;
    }

    public String getPolicyId() {
        return null;
    }

    public String getSubscheme() {
        return this.subscheme;
    }

    public void setId(String id) {
        // Empty input becomes "", so getMainId never returns null after a set.
        if (ArcDeviceUtils.isNullOrZeroBytes(id)) {
            this.id = "";
        } else {
            this.id = id;
        }
    }

    public void setSubscheme(String scheme) {
        if (ArcDeviceUtils.isNullOrZeroBytes(scheme)) {
            this.subscheme = "";
        } else {
            this.subscheme = scheme;
        }
    }

    public boolean verifyMajorAttributeValue(LicenseeDevice objDevice) {
        String objDeviceId = objDevice.getMainId();
        String objDeviceScheme = objDevice.getSubscheme();

        // Both values must match, and the other device must return non-null values for both.
        // Example: ids "X1" and "X1" with subschemes "SIM" and "" do not match.
        return (objDeviceId.equals(this.getMainId()) &&
                objDeviceScheme.equals(this.getSubscheme()));
    }

    public boolean verifyMinorAttributeValue(LicenseeDevice objDevice) {
        return true;
    }

}
