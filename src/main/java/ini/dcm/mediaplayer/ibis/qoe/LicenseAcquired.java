/*
 * Builds the "LicenseAcquired" event by passing that name, the session id and the timestamp to
 * BaseEvent, then adding device, network, configuration, licence, user, app and content details to
 * the JSON the base class produces. One public constructor records an outcome without error
 * fields, and the other adds an error code with an optional message and request and response
 * bodies. Both delegate to a private constructor, and its errorCodePresents flag alone decides
 * whether the error fields are written.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseAcquired extends BaseEvent implements JsonConvertible {
    private final DeviceInfo deviceInfo;
    @Nullable
    private final NetworkInfo networkInfo;
    private final Configuration[] configuration;
    @Nullable
    private final LicenseInfo LicenseInfo;
    @Nullable
    private final String userInfo;
    @Nullable
    private final AppInfo appInfo;
    @Nullable
    private final ContentInfo contentInfo;

    /**
     * Separates an error code of 0 from no error code at all, since errorCode is 0 whenever no
     * error details are given.
     */
    private final boolean errorCodePresents;
    private final int errorCode;
    @Nullable
    private final String errorMessage;
    @Nullable
    private final String requestBody;
    @Nullable
    private final String responseBody;

    public LicenseAcquired(String sessionId, int timestamp, DeviceInfo deviceInfo, @Nullable NetworkInfo networkInfo, Configuration[] configuration, @Nullable LicenseInfo LicenseInfo, @Nullable String userInfo, @Nullable AppInfo appInfo, @Nullable ContentInfo contentInfo) {
        // The 0 passed as the error code is never serialized, because the flag is false.
        this(sessionId, timestamp, deviceInfo, networkInfo, configuration, LicenseInfo, userInfo, appInfo, contentInfo, false, 0, null, null, null);
    }

    public LicenseAcquired(String sessionId, int timestamp, DeviceInfo deviceInfo, @Nullable NetworkInfo networkInfo, Configuration[] configuration, @Nullable LicenseInfo LicenseInfo, @Nullable String userInfo, @Nullable AppInfo appInfo, @Nullable ContentInfo contentInfo, int errorCode, @Nullable String errorMessage, @Nullable String requestBody, @Nullable String responseBody) {
        // errorCode is always written for this form, even when it is 0; the three strings are each
        // written only when non-null.
        this(sessionId, timestamp, deviceInfo, networkInfo, configuration, LicenseInfo, userInfo, appInfo, contentInfo, true, errorCode, errorMessage, requestBody, responseBody);
    }

    private LicenseAcquired(String sessionId, int timestamp, DeviceInfo deviceInfo, @Nullable NetworkInfo networkInfo, Configuration[] configuration, @Nullable LicenseInfo LicenseInfo, @Nullable String userInfo, @Nullable AppInfo appInfo, @Nullable ContentInfo contentInfo, boolean errorCodePresents, int errorCode, @Nullable String errorMessage, @Nullable String requestBody, @Nullable String responseBody) {
        super("LicenseAcquired", sessionId, timestamp);

        this.deviceInfo = deviceInfo;
        this.networkInfo = networkInfo;
        this.configuration = configuration;
        this.LicenseInfo = LicenseInfo;
        this.userInfo = userInfo;
        this.appInfo = appInfo;
        this.contentInfo = contentInfo;
        this.errorCodePresents = errorCodePresents;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.requestBody = requestBody;
        this.responseBody = responseBody;
    }

    public Configuration[] getConfiguration() {
        return configuration;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // deviceInfo is serialized first and without a null check, so it must be non-null; the
        // optional parts follow only when present.
        JSONObject out = super.toJsonObject().put("deviceInfo", deviceInfo.toJsonObject());

        if (errorCodePresents) {
            out.put("errorCode", errorCode);

            if (errorMessage != null) {
                out.put("errorMessage", errorMessage);
            }

            if (requestBody != null) {
                out.put("requestBody", requestBody);
            }

            if (responseBody != null) {
                out.put("responseBody", responseBody);
            }
        }

        if (networkInfo != null) {
            out.put("networkInfo", networkInfo.toJsonObject());
        }

        // The configuration array is written under the plural key configurations on every call.
        out.put("configurations", JsonArrayUtils.toJsonArray(configuration));

        // The field shares its name with the LicenseInfo type, and in an expression Java resolves
        // the name to the field. This line therefore checks and serializes the field, under the
        // lower-case key licenseInfo.
        if (LicenseInfo != null) {
            out.put("licenseInfo", LicenseInfo.toJsonObject());
        }

        // userInfo is a plain string and is written as it is, not as a nested object.
        if (userInfo != null) {
            out.put("userInfo", userInfo);
        }

        if (appInfo != null) {
            out.put("appInfo", appInfo.toJsonObject());
        }

        if (contentInfo != null) {
            out.put("contentInfo", contentInfo.toJsonObject());
        }

        return out;
    }
}
