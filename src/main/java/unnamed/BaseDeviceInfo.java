/*
 * Carries one licensee device's values as public string fields, which the second constructor fills
 * from a LicenseeDevice and the first leaves at their defaults. Plain getters read the fields
 * back. getDeviceIdToValidate and getDeviceInfoData both return the same field.
 */
package unnamed;

import jp.co.ralbedor.android.cypherdrm.license.model.device.LicenseeDevice;

/**
 * What a device-id request tells the licence server about one licensee device.
 */
public class BaseDeviceInfo {
    /**
     * Each field starts as an empty string, so an instance made with the no-argument constructor
     * returns empty strings, not null, from every getter.
     */
    public String scheme = "";
    public String alias = "";
    public String appName = "";
    public String appVersionName = "";
    public String appVersionNumber = "";
    public String libraryName = "";
    public String libraryVersion = "";
    public String deviceIdToValidate = "";
    public String revision = "";

    public BaseDeviceInfo() {
    }

    /**
     * Maps the device's getters onto the fields one to one, though some names differ:
     * getAppVerName fills appVersionName, getLibName fills libraryName and getDeviceId fills
     * deviceIdToValidate.
     */
    public BaseDeviceInfo(LicenseeDevice device) {
        scheme = device.getScheme();
        alias = device.getAlias();
        appName = device.getAppName();
        appVersionName = device.getAppVerName();
        appVersionNumber = device.getAppVerNum();
        libraryName = device.getLibName();
        libraryVersion = device.getLibVersion();
        deviceIdToValidate = device.getDeviceId();
        revision = device.getRevision();
    }

    public String getScheme() {
        return scheme;
    }

    public String getAlias() {
        return alias;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getAppVersionNumber() {
        return appVersionNumber;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getLibraryVersion() {
        return libraryVersion;
    }

    public String getDeviceIdToValidate() {
        return deviceIdToValidate;
    }

    public String getRevision() {
        return revision;
    }

    /** The device id the reply is checked against. */
    public String getDeviceInfoData() {
        return deviceIdToValidate;
    }
}
