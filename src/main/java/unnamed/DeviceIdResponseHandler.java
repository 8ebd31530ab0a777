/*
 * Fills a LicenseResponse as the end of each element of a device-id XML reply arrives. The
 * element's buffered text is copied into the matching field, and elements with other names are
 * ignored.
 */
package unnamed;

/**
 * Collects a device-id reply into a LicenseResponse for the device it was asked about.
 */
public class DeviceIdResponseHandler extends XmlElementHandler {
    public final byte[] requestData;

    public DeviceIdResponseHandler(byte[] requestData, String deviceId) {
        this.requestData = requestData;
        // The response starts with the device id that was asked about. A deviceid element in the
        // reply replaces it.
        value = new LicenseResponse(deviceId);
    }

    @Override
    public void onElementEnd(String localName) {
        String text = buffer.toString();
        LicenseResponse response = (LicenseResponse) value;
        if (localName.equals("result")) {
            response.setStatus(text);
        } else if (localName.equals("description")) {
            // The description element carries the numeric status code, so its text goes through
            // parseInt rather than being stored as text.
            response.setStatusCode(parseInt(text));
        } else if (localName.equals("message")) {
            response.setMessage(text);
        } else if (localName.equals("deviceid")) {
            response.setDeviceId(text);
        } else if (localName.equals("alias")) {
            response.setAlias(text);
        } else if (localName.equals("revision")) {
            response.setRevision(text);
        }
    }
}
