/*
 * Static helpers that assemble outgoing request messages. Each build method creates a
 * SecureRequest, calls the matching init method to set the request kind and plain body, then calls
 * parseResponse with resp_body. If that returns false the method returns null; otherwise the
 * SecureRequest becomes the body of a new RequestMessage. createEmptyRequest skips all of this and
 * wraps an EmptyRequestBody, and a CodedException from parseResponse reaches the caller.
 */
package jp.co.ralbedor.android.cypherdrm.license.serverCommunication.request;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.auth.error.CodedException;

import unnamed.BaseDeviceInfo;
import unnamed.EmptyRequestBody;
import unnamed.License2;
import unnamed.RequestMessage;
import unnamed.StringSupplier;

public abstract class RequestFactory {

    /**
     * Returned as a StringSupplier, so RequestMessage must implement that type for this to
     * compile.
     */
    static public StringSupplier createEmptyRequest() {
        RequestMessage request = new RequestMessage();
        request.setBody(new EmptyRequestBody());
        return request;
    }

    /**
     * Callers must check for null, which means ResponseParser rejected the body and the bytes.
     */
    static public RequestMessage buildServiceRequest(
            String url,
            byte[] resp_body)
            throws CodedException {
        SecureRequest secureRequest = new SecureRequest();
        secureRequest.initService(url);

        if (!secureRequest.parseResponse(resp_body)) {
            return null;
        }
        RequestMessage request = new RequestMessage();
        request.setBody(secureRequest);
        return request;
    }

    static public RequestMessage buildAuthUrlRequest(
            String url,
            byte[] resp_body,
            License2 license)
            throws CodedException {
        SecureRequest secureRequest = new SecureRequest();
        // The single license goes into a new list because the authurl body reads licenses.get(0).
        List<License2> licenses = new ArrayList<License2>();
        licenses.add(license);
        secureRequest.initAuthUrl(url, licenses);
        if (!secureRequest.parseResponse(resp_body)) {
            return null;
        }
        RequestMessage request = new RequestMessage();
        request.setBody(secureRequest);
        return request;
    }

    static public RequestMessage buildDeviceIdRequest(
            String url,
            byte[] resp_body,
            BaseDeviceInfo content,
            DeviceIdRequestBody.DeviceRequestType deviceRequestType)
            throws CodedException {
        SecureRequest secureRequest = new SecureRequest();
        secureRequest.initDeviceId(url, content, deviceRequestType);
        if (!secureRequest.parseResponse(resp_body)) {
            return null;
        }
        RequestMessage request = new RequestMessage();
        request.setBody(secureRequest);
        return request;
    }

    static public RequestMessage buildIssueRequest(
            String url,
            byte[] resp_body,
            String machineId,
            String deviceIdRevision,
            List<License2> licenses,
            Date currentDate,
            boolean authBeforeIssue,
            String googlePlayDeviceId)
            throws CodedException {
        SecureRequest secureRequest = new SecureRequest();
        // The argument order differs from this method's parameters: machineId and deviceIdRevision
        // come after licenses here.
        secureRequest.initIssue(url, licenses, machineId, deviceIdRevision, currentDate, authBeforeIssue, googlePlayDeviceId);
        if (!secureRequest.parseResponse(resp_body)) {
            return null;
        }
        RequestMessage request = new RequestMessage();
        request.setBody(secureRequest);
        return request;
    }

    static public RequestMessage buildConfirmRequest(
            String url,
            byte[] resp_body,
            String machineId,
            List<License2> licenses,
            Date currentDate,
            String clientSpecInfoGetId)
            throws CodedException {
        SecureRequest secureRequest = new SecureRequest();
        secureRequest.initConfirm(url, licenses, machineId, currentDate, clientSpecInfoGetId);
        if (!secureRequest.parseResponse(resp_body)) {
            return null;
        }
        RequestMessage request = new RequestMessage();
        request.setBody(secureRequest);
        return request;
    }

}
