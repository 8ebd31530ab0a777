/*
 * SAX handler that fills a ServiceInfoResponse as each element closes, reading the text held in
 * the inherited buffer. Service id, name, key, result and description go through checkNotEmpty
 * before being stored; server time is parsed as a date, and flags and hardware info as integers.
 * The iv and encrypted data elements each trigger decrypt with the request bytes, so whichever of
 * the two closes second finds both values set.
 */
package unnamed;

public class ServiceInfoHandler extends XmlElementHandler {
    /**
     * LicenseServerClient passes the device id here; it is handed to every decrypt call.
     */
    public byte[] requestData;
    public final String resultKey = "result";
    public final String descriptionKey = "description";
    public final String ivKey = "iv";
    public final String encryptedDataKey = "encrypteddata";
    public final String serverTimeKey = "servertime";
    public final String serviceInfoKey = "serviceinfo";
    public final String serviceIdKey = "serviceid";
    public final String serviceNameKey = "servicename";
    public final String serviceKeyKey = "servicekey";
    public final String serviceFlagsKey = "serviceflags";
    public final String hardwareInfoKey = "hardwareinfo";
    public final String algorithmKey = "algorithm";
    public final String modeKey = "mode";

    public ServiceInfoHandler(byte[] data) {
        super();
        requestData = data;
        // Created up front so setters work from the first closing element; postAndParse returns it
        // through getValue after parsing.
        value = new ServiceInfoResponse();
    }

    @Override
    public void onElementEnd(final String key) {
        // Element names not listed below are ignored.
        String s = buffer.toString();
        if (key.equals(serviceInfoKey)) {
            // 何もしない
        } else if (key.equals(serverTimeKey)) {
            ((ServiceInfoResponse)value).setServerTime(parseDate(s));
        } else if (key.equals(serviceIdKey)) {
            checkNotEmpty(s, serviceIdKey);
            ((ServiceInfoResponse)value).setServiceId(s);
        } else if (key.equals(serviceNameKey)) {
            checkNotEmpty(s, serviceNameKey);
            ((ServiceInfoResponse)value).setServiceName(s);
        } else if (key.equals(serviceKeyKey)) {
            checkNotEmpty(s, serviceKeyKey);
            ((ServiceInfoResponse)value).setServiceKey(s);
        } else if (key.equals(serviceFlagsKey)) {
            ((ServiceInfoResponse)value).setServiceFlags(parseInt(s));
        } else if (key.equals(hardwareInfoKey)) {
            ((ServiceInfoResponse)value).setHardwareInfo(parseInt(s));
        } else if (key.equals(algorithmKey)) {
            ((ServiceInfoResponse)value).setAlgorithm(s);
        } else if (key.equals(modeKey)) {
            ((ServiceInfoResponse)value).setMode(s);

        } else if (key.equals(resultKey)) {
            checkNotEmpty(s, resultKey);
            ((ServiceInfoResponse)value).setResult(s);
        } else if (key.equals(descriptionKey)) {
            // Parsed as an integer because requestServiceInfo passes it to toException as the
            // error code.
            checkNotEmpty(s, descriptionKey);
            ((ServiceInfoResponse)value).setDescription(parseInt(s));
        } else if (key.equals(ivKey)) {
            ((ServiceInfoResponse)value).setIv(s);
            // データの復号
            ((ServiceInfoResponse)value).decrypt(this, requestData);
        } else if (key.equals(encryptedDataKey)) {
            ((ServiceInfoResponse)value).setEncryptedData(s);
            // データの復号
            ((ServiceInfoResponse)value).decrypt(this, requestData);
        }
    }
}
