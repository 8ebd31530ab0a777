/*
 * Wraps one request body in an envelope of request type, session key, IV and encrypted data. One
 * init method must run first to set requestType and body. parseResponse then passes body.toXml()
 * and the given bytes to ResponseParser and, on success, stores the three strings it returns.
 * toMessageString writes out those four values, so before a successful parseResponse the last
 * three are null.
 */
package jp.co.ralbedor.android.cypherdrm.license.serverCommunication.request;

import java.util.Date;
import java.util.List;

import app.auth.error.CodedException;

import unnamed.ArcDeviceUtils;
import unnamed.BaseDeviceInfo;
import unnamed.License2;
import unnamed.RequestBody;
import unnamed.RequestMessage;
import unnamed.ResponseParser;

/**
 * SecureRequest
 *
 */
public class SecureRequest extends RequestMessage {
    /**
     * SERVICE, DEVICEID, AUTHURL or LICENSE, set by the init methods; issue and confirm both use
     * LICENSE and are told apart by the body's reqtype.
     */
    public String requestType;
    public String sessionKey;
    public String iv;
    public String encryptedData;
    /**
     * Plain body whose XML parseResponse passes to the parser; it is null until an init method
     * runs.
     */
    public RequestBody body;

    /**
     * Writes the elements in the order request, sessionkey, iv, encrypteddata.
     */
    @Override
    public
    String toMessageString() {
        StringBuilder result = new StringBuilder();
        result.append(ArcDeviceUtils.toXmlElement("request", getRequestType()));
        result.append(ArcDeviceUtils.toXmlElement("sessionkey", getSessionKey()));
        result.append(ArcDeviceUtils.toXmlElement("iv", getIv()));
        result.append(ArcDeviceUtils.toXmlElement("encrypteddata", getEncryptedData()));
        return result.toString();
    }

    public void initService(String url) {
        requestType = "SERVICE";
        // Service requests use the base RequestBody, which holds only the URL.
        body = new RequestBody();
        body.setUrl(url);
    }

    public void initDeviceId(
            String url,
            BaseDeviceInfo deviceInfo,
            DeviceIdRequestBody.DeviceRequestType deviceRequestType) {
        requestType = "DEVICEID";
        DeviceIdRequestBody deviceIdRequestBody = new DeviceIdRequestBody(deviceRequestType);
        deviceIdRequestBody.setUrl(url);
        deviceIdRequestBody.setContent(deviceInfo);
        this.body = deviceIdRequestBody;
    }

    public void initAuthUrl(
            String url,
            List<License2> licenses) {
        requestType = "AUTHURL";
        LicenseRequestBody issueRequestBody = new LicenseRequestBody(LicenseRequestBody.RequestType.authurl);
        issueRequestBody.setUrl(url);
        issueRequestBody.setLicenses(licenses);
        this.body = issueRequestBody;
    }

    public void initIssue(
            String url,
            List<License2> licenses,
            String machineId,
            String deviceIdRevision,
            Date currentDate,
            boolean authBeforeIssue,
            String googlePlayDeviceId) {
        requestType = "LICENSE";
        LicenseRequestBody issueRequestBody = new LicenseRequestBody(LicenseRequestBody.RequestType.issue);
        issueRequestBody.setUrl(url);
        issueRequestBody.setLicenses(licenses);
        issueRequestBody.setMachineId(machineId);
        issueRequestBody.setDeviceIdRevision(deviceIdRevision);
        issueRequestBody.setCurrentDate(currentDate);
        issueRequestBody.setAuthBeforeIssue(authBeforeIssue);
        issueRequestBody.setGooglePlayDeviceId(googlePlayDeviceId);
        this.body = issueRequestBody;
    }

    public void initConfirm(
            String url,
            List<License2> licenses,
            String machineId,
            Date currentDate,
            String clientSpecInfoGetId) {
        requestType = "LICENSE";
        LicenseRequestBody issueRequestBody = new LicenseRequestBody(LicenseRequestBody.RequestType.confirm);
        issueRequestBody.setUrl(url);
        issueRequestBody.setMachineId(machineId);
        issueRequestBody.setCurrentDate(currentDate);
        issueRequestBody.setLicenses(licenses);
        issueRequestBody.setClientSpecInfoGetId(clientSpecInfoGetId);
        this.body = issueRequestBody;
    }

    /**
     * Returns false and leaves the three fields unchanged when ResponseParser.parse fails. The
     * parser fills a three-slot array: index 0 becomes encryptedData, 1 sessionKey and 2 iv, so
     * this mapping must match the parser's output order.
     */
    public boolean parseResponse(byte[] resp_body)
            throws CodedException {
        String[] ret = new String[3];
        ResponseParser rp = new ResponseParser();
        if (!rp.parse(body.toXml(), resp_body, ret)) {
            return false;
        }
        encryptedData = ret[0];
        sessionKey = ret[1];
        iv = ret[2];
        return true;
    }

    /**
     * @return the encryptedData
     */
    public String getEncryptedData() {
        return encryptedData;
    }

    /**
     * @return the iv
     */
    public String getIv() {
        return iv;
    }

    /**
     * @return the requestType
     */
    public String getRequestType() {
        return requestType;
    }

    /**
     * @return the sessionKey
     */
    public String getSessionKey() {
        return sessionKey;
    }

}
