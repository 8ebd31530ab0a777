/*
 * Builds JSON POST bodies for the push server's consent, registration and open-report endpoints
 * and sends them asynchronously. Each public method fills in its own fields and then hands off to
 * request(), which adds the common service, platform and package fields, sets an authorization
 * value when one is available, and starts the HTTP call. The server's response is passed to the
 * caller's optional listener. If building the JSON throws, the exception is caught and logged and
 * no request is sent, so the listener is never called.
 */
package com.ixvano.android.danimeapp.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.http.HttpClient;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.ContextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DummyCharTable;

class APLPushRequest {
    /**
     * Values sent with every request by request(); they identify the service and mark the client
     * as Android.
     */
    private static final String PUSH_SERVICE_ID = "YOUR_PUSH_SERVICE_ID";
    private static final String PLATFORM_ANDROID = "02";
    /**
     * Values for "carrier_info": "00" when the SIM operator code equals
     * ContextUtils.CARRIER_CODE_DOCOMO, "01" for any other code, and "02" when no code is
     * available.
     */
    private static final String CARRIER_INFO_DOCOMO = "00";
    private static final String CARRIER_INFO_OTHER = "01";
    private static final String CARRIER_INFO_UNKNOWN = "02";
    /**
     * APLPushRequestManager compares the response "result" field against these two codes, and
     * treats either one as meaning the server holds no record for the device.
     */
    static final String RESULT_CODE_NO_DATA = "999999999";
    static final String RESULT_CODE_NO_AGREEMENT_STATE = "100000000";
    /**
     * Wire values of "permission_flag", used both when sending it and when reading it back from
     * the consent-info response.
     */
    static final String ACCEPT = "1";
    static final String DENIAL = "0";

    /**
     * Produces a 14-digit timestamp from year down to second in the default time zone. A new
     * formatter is created on each call because SimpleDateFormat instances are not thread-safe.
     */
    private static String format(@NonNull Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(date);
    }

    /**
     * Falls back to the unknown code when ContextUtils reports no operator code, for example when
     * no SIM is present.
     */
    private static String getCarrierInfo(@NonNull Context context) {
        String mccMnc = ContextUtils.getCarrierCode(context);
        if (mccMnc == null) {
            return CARRIER_INFO_UNKNOWN;
        }
        return ContextUtils.CARRIER_CODE_DOCOMO.equals(mccMnc) ? CARRIER_INFO_DOCOMO : CARRIER_INFO_OTHER;
    }

    /**
     * Shared send path for every endpoint. The three common keys are written last, so they
     * overwrite any same-named keys the caller put in postParams.
     */
    private static void request(@NonNull Context context, @NonNull String url,
                                @NonNull JSONObject postParams, HttpClient.OnResponseListener listener)
            throws JSONException {
        postParams.put("service_id", PUSH_SERVICE_ID);
        postParams.put("platform", PLATFORM_ANDROID);
        postParams.put("package_name", context.getPackageName());

        final HttpClient httpClient = new HttpClient(context);

        // Fetches the credential string from the lookup table. An empty result means no
        // authorization value is set on the client.
        String authorization = DummyCharTable.lookup(
                "728632e80a93daefdecbb76d79a1d2b1",
                "738ef11fc0ec419298a7073bab037fd70d82884bd494ed4b417052d05a687b97",
                "d7217f279c39040f4523b118593031d7");
        if (!authorization.isEmpty()) {
            // NO_WRAP keeps the Base64 output on one line, since a line break inside a header
            // value would corrupt it. getBytes() uses the platform default charset.
            httpClient.setAuthorization(Base64.encodeToString(
                    authorization.getBytes(), Base64.NO_WRAP));
        }
        // Wraps the caller's listener so that a null listener is allowed; the response is simply
        // dropped in that case.
        httpClient.requestThread(url, postParams, new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(@NonNull HttpClient.Response response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        });
    }

    /**
     * Posts to the same URL as registration but includes the stored data_id, which updates the
     * existing record's consent. registration_id is left out when it is empty.
     */
    public static void requestChangePushAgreementState(@NonNull Context context,
                                                       @NonNull String registrationId,
                                                       boolean accept,
                                                       @NonNull String dataId,
                                                       HttpClient.OnResponseListener listener) {
        JSONObject postParams = new JSONObject();
        try {
            if (!TextUtils.isEmpty(registrationId)) {
                postParams.put("registration_id", registrationId);
            }
            postParams.put("permission_flag", accept ? ACCEPT : DENIAL);
            postParams.put("carrier_info", getCarrierInfo(context));
            postParams.put("data_id", dataId);
            
            request(context, AccessPoint.getUrl(R.id.push_regist_push_key_url),
                    postParams, listener);
        } catch (JSONException e) {
            Log.w("failed. " + e);
        }
    }

    /**
     * data_id is optional here and registration_id is always sent, so the server can look up the
     * consent state by the device token alone.
     */
    public static void requestGetPushAgreementState(@NonNull Context context,
                                                           @NonNull String dataId,
                                                           @NonNull String registrationId,
                                                           HttpClient.OnResponseListener listener) {
        JSONObject postParams = new JSONObject();
        try {
            if (!TextUtils.isEmpty(dataId)) {
                postParams.put("data_id", dataId);
            }
            postParams.put("registration_id", registrationId);

            request(context, AccessPoint.getUrl(R.id.push_get_concent_info),
                    postParams, listener);
        } catch (JSONException e) {
            Log.w("failed. " + e);
        }
    }

    /**
     * notifyTime is epoch milliseconds and is sent as "notified_time". "opened_time" is the moment
     * of this call. Both are formatted by format().
     */
    public static void requestNotifyPushOpened(@NonNull Context context, @NonNull String dataId,
                                               @NonNull String registrationId,
                                               @NonNull String aplMessageId,
                                               long notifyTime,
                                               HttpClient.OnResponseListener listener) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("xAPL_msg_id", aplMessageId);
            if (!TextUtils.isEmpty(registrationId)) {
                postParams.put("registration_id", registrationId);
            }
            postParams.put("notified_time", format(new Date(notifyTime)));
            postParams.put("opened_time", format(new Date(System.currentTimeMillis())));
            if (!TextUtils.isEmpty(dataId)) {
                postParams.put("data_id", dataId);
            }

            request(context, AccessPoint.getUrl(R.id.push_opening_result_url),
                    postParams, listener);
        } catch (JSONException e) {
            Log.w("failed. " + e);
        }
    }

    /**
     * First-time registration sends no data_id. The manager reads the server-assigned data_id from
     * the response.
     */
    public static void requestRegisterRegistrationId(@NonNull Context context,
                                                     @NonNull String token, boolean accept,
                                                    HttpClient.OnResponseListener listener) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("registration_id", token);
            postParams.put("permission_flag", accept ? ACCEPT : DENIAL);
            postParams.put("carrier_info", getCarrierInfo(context));

            request(context, AccessPoint.getUrl(R.id.push_regist_push_key_url), postParams,
                    listener);
        } catch (JSONException e) {
            Log.w("failed. " + e);
        }
    }

    /**
     * Refreshes the token on an existing record (by data_id) without sending permission_flag, so
     * the stored consent value is left unchanged.
     */
    public static void requestUpdateRegistrationId(@NonNull Context context,
                                                   @NonNull String token,
                                                   @NonNull String dataId,
                                                   HttpClient.OnResponseListener listener) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("registration_id", token);
            postParams.put("carrier_info", getCarrierInfo(context));
            postParams.put("data_id", dataId);

            request(context, AccessPoint.getUrl(R.id.push_regist_push_key_url), postParams,
                    listener);
        } catch (JSONException e) {
            Log.w("failed. " + e);
        }
    }
}
