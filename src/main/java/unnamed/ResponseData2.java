/*
 * Holds one device record, created with the instance and given the device id by the constructor.
 * Its alias and revision stay null until their setters are called.
 */
package unnamed;

/**
 * Status details of a device-id reply together with the device record it returns.
 */
public class ResponseData2 extends InfoBuilder {
    /**
     * Final and created once, so getDeviceInfo always returns this same record, and setter changes
     * are seen by every holder of it.
     */
    public final DeviceRecord deviceInfo = new DeviceRecord();

    public ResponseData2(String deviceId) {
        deviceInfo.setDeviceId(deviceId);
    }

    public DeviceRecord getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * A plain mutable holder: each field is read and written only through its own getter and
     * setter.
     */
    public static class DeviceRecord {
        public String deviceId;
        public String alias;
        public String revision;

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getRevision() {
            return revision;
        }

        public void setRevision(String revision) {
            this.revision = revision;
        }
    }
}
