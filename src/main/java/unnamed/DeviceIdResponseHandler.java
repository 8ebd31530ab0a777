package unnamed;

/**
 * Collects a device-id reply into a LicenseResponse for the device it was asked about.
 */
public class DeviceIdResponseHandler extends XmlElementHandler {
    public final byte[] requestData;

    public DeviceIdResponseHandler(byte[] requestData, String deviceId) {
        this.requestData = requestData;
        value = new LicenseResponse(deviceId);
    }

    @Override
    public void onElementEnd(String localName) {
        String s = buffer.toString();
        LicenseResponse response = (LicenseResponse) value;
        if (localName.equals("result")) {
            response.setStatus(s);
        } else if (localName.equals("description")) {
            response.setStatusCode(parseInt(s));
        } else if (localName.equals("message")) {
            response.setMessage(s);
        } else if (localName.equals("deviceid")) {
            response.setDeviceId(s);
        } else if (localName.equals("alias")) {
            response.setAlias(s);
        } else if (localName.equals("revision")) {
            response.setRevision(s);
        }
    }
}
