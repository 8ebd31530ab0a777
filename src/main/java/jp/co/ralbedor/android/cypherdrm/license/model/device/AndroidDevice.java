/*
 * Device record for the Android scheme. Its identity is androidId, which getMainId returns and
 * verifyMajorAttributeValue compares. It also keeps build, hardware and phone identifiers, with
 * null or zero-byte inputs stored as an empty string. Records are created with the
 * ANDROID_DEVICE_FILE type and the "AND" scheme, and getSubscheme returns null.
 */
package jp.co.ralbedor.android.cypherdrm.license.model.device;

import unnamed.ArcDeviceUtils;
import unnamed.FileType;

/**
 * <p>Android標準のデバイスIDを利用したデバイス情報の具象クラスです。
 */
public class AndroidDevice extends LicenseeDevice {
    private String androidId = "";
    private String macAddress = "";
    private String imei = "";
    private String serial = "";
    private String emmc = "";
    private String build = "";
    private String model = "";
    private String cpu = "";

    public AndroidDevice() {
        super();
    }

    /**
     * Used when the device id is already known, for example to read or save an existing record.
     */
    public AndroidDevice(String serviceId, String deviceId){
        super(FileType.ANDROID_DEVICE_FILE, SCHEME_TYPE_ANDROID, serviceId, deviceId);
    }

    /**
     * Leaves deviceId empty, so the file methods return false until an id is set.
     */
    public AndroidDevice(String serviceId, String appName, String appVerName,
                         String appVerNum, String libName, String libVersion) {
        super(FileType.ANDROID_DEVICE_FILE, SCHEME_TYPE_ANDROID, serviceId, appName, appVerName,
                appVerNum, libName, libVersion);
    }

    public String getAndroidId() {
        return this.androidId;
    }

    public String getBuild() {
        return this.build;
    }

    public String getCpu() {
        return this.cpu;
    }

    public String getEmmc() {
        return this.emmc;
    }

    public String getImei() {
        return this.imei;
    }

    public String getMacAddress() {
        return "";
    }

    public String getMainId() {
        return this.androidId;
    }

    public String getModel() {
        return this.model;
    }

    public String getSerial() {
        return this.serial;
    }

    public String getSubscheme() {
        return null;
    }

    public void setAndroidId(String androidId) {
        // Normalizing empty input to "" keeps every getter here non-null once a setter has run.
        if (ArcDeviceUtils.isNullOrZeroBytes(androidId)) {
            this.androidId = "";
        } else {
            this.androidId = androidId;
        }
    }

    public void setBuild(String build) {
        if (ArcDeviceUtils.isNullOrZeroBytes(build)) {
            this.build = "";
        } else {
            this.build = build;
        }
    }

    public void setCpu(String cpu) {
        if (ArcDeviceUtils.isNullOrZeroBytes(cpu)) {
            this.cpu = "";
        } else {
            this.cpu = cpu;
        }
    }

    public void setEmmc(String emmc) {
        if (ArcDeviceUtils.isNullOrZeroBytes(emmc)) {
            this.emmc = "";
        } else {
            this.emmc = emmc;
        }
    }

    public void setImei(String imei) {
        if (ArcDeviceUtils.isNullOrZeroBytes(imei)) {
            this.imei = "";
        } else {
            this.imei = imei;
        }
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = "";
    }

    public void setModel(String model) {
        if (ArcDeviceUtils.isNullOrZeroBytes(model)) {
            this.model = "";
        } else {
            this.model = model;
        }
    }

    public void setSerial(String serial) {
        if (ArcDeviceUtils.isNullOrZeroBytes(serial)) {
            this.serial = "";
        } else {
            this.serial = serial;
        }
    }

    @Override
    public boolean verifyMajorAttributeValue(LicenseeDevice objDevice) {
        // Only the main id decides a match, and it requires a non-null main id on the other
        // device. Because the minor check below always returns true, a major match is the whole
        // test.
        if (objDevice.getMainId().equals(this.getMainId())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean verifyMinorAttributeValue(LicenseeDevice objDevice) {
        return true;
    }
}
