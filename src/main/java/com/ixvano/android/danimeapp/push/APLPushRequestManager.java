/*
 * Keeps the device's push-consent state in sync between local preferences and the push server.
 * Public entry points first resolve the registration id through TokenManager and then call an
 * internal method. That method sends an APLPushRequest, reads the response's "result" (and
 * sometimes "permission_flag"), and writes the preference keys push_accept, isSetPushAccept and
 * isReservedNoticeSetting, the IS_RESERVED_NOTICE_DEVICE_TOKEN flag, and the stored data id.
 * Whether a consent change becomes a new registration or an update depends on whether a data id is
 * stored. The is*Needed methods read those same flags so callers can decide when to sync or
 * resend.
 */
package com.ixvano.android.danimeapp.push;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.http.HttpClient;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.CookieHelper;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import org.json.JSONException;

import unnamed.CookieParser;
import unnamed.LoginManager;
import unnamed.PreferenceKey;
import unnamed.PreferenceStore;

public class APLPushRequestManager {
    /**
     * Created on the first getInstance() call. It carries the in-progress flag shared by all
     * callers.
     */
    private static APLPushRequestManager instance;

    /**
     * UNREGISTERED is reported when the server answers with either no-record result code. ACCEPTED
     * and DENIED come from permission_flag "1" and "0".
     */
    public enum PushAgreementState {
        ACCEPTED,
        DENIED,
        UNREGISTERED,
    }

    /**
     * NO_REGISTRATION_ID: no token is available for a new registration. INVALID_COOKIE: the
     * cookie/login guard blocked an accept. REGIST_REQUESTING: a registration is already running.
     * RESPONSE_ERROR: any HTTP, result-code or JSON failure.
     */
    public enum FailureReason {
        NO_REGISTRATION_ID,
        INVALID_COOKIE,
        REGIST_REQUESTING,
        RESPONSE_ERROR
    }

    /**
     * Set by registerPushAgreementState and cleared when the wrapped listener reports success or
     * failure.
     */
    private boolean isRegisteringPushAgreementState = false;

    private APLPushRequestManager() {}

    public static APLPushRequestManager getInstance() {
        if (instance == null) {
            instance = new APLPushRequestManager();
        }
        return instance;
    }

    public interface PushAgreementListener {
        void onFetched(PushAgreementState state);
        void onFailure();
    }

    public interface ResultListener {
        void onSuccess();
        void onFailure();
    }

    public interface RegistResultListener {
        void onSuccess();
        void onFailure(FailureReason reason);
    }

    /**
     * Saves a non-empty id through TokenManager before forwarding it. Empty or null ids are still
     * forwarded so each caller can choose how to fail.
     */
    private void getRegistrationId(@NonNull final Context context,
                                   @NonNull final TokenManager.OnTokenGetListener listener) {
        TokenManager.getRegistrationId(context, registrationId -> {
            if (!TextUtils.isEmpty(registrationId)) {
                TokenManager.storeRegistrationId(context, registrationId);
            }
            listener.onComplete(registrationId);
        });
    }

    /**
     * Looks for the g_smt_spsp2 cookie in the account domain's cookie store. Callers combine this
     * with LoginManager.isLoggedIn and block an accepted state only when neither the cookie nor a
     * login is present.
     */
    private boolean isCiRCUSCookieValid() {
        String cookies = CookieHelper.getCookie("https://account.example");
        CookieParser parser = new CookieParser(cookies);
        if (!parser.contains("g_smt_spsp2")) {
            Log.v("g_smt_spsp2 does not exist, return false");
            return false;
        } else  {
            Log.v("g_smt_spsp2 exists");
            return true;
        }
    }

    /**
     * Succeeds only when the HTTP response is OK and "result" is neither no-record code. A missing
     * "result" throws JSONException and is reported as failure. Unlike the other flows, this one
     * leaves the stored data id in place.
     */
    private void notifyPushOpenedInternal(@NonNull final Context context,
                                          @NonNull String token, @NonNull String aplMessageId,
                                          long notifyTime, final ResultListener listener) {
        String dataId = TokenManager.getDataId(context);
        Log.v("call regist_opening_result");
        APLPushRequest.requestNotifyPushOpened(context, dataId, token, aplMessageId, notifyTime,
                new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(@NonNull HttpClient.Response response) {
                if (!response.isOK()) {
                    Log.w("result code or status code is illegal");
                    if (listener != null) {
                        listener.onFailure();
                    }
                    return;
                }

                try {
                    String result = response.getJson().getString("result");
                    if (result.equals(APLPushRequest.RESULT_CODE_NO_DATA) ||
                            result.equals(APLPushRequest.RESULT_CODE_NO_AGREEMENT_STATE)) {
                        Log.w("no data id exists on apl server");
                        if (listener != null) {
                            listener.onFailure();
                        }
                        return;
                    }
                    Log.v("regist_opening_result was succeeded");
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } catch (JSONException e) {
                    Log.w("failed. " + e);
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            }
        });
    }

    /**
     * The response decides among three outcomes: a no-record result code, a permission_flag of "1"
     * or "0", or failure. Each outcome is mirrored into preferences before the listener is told.
     */
    private void getPushAgreementStateInternal(@NonNull final Context context,
                                               @NonNull String token,
                                               @NonNull final PushAgreementListener listener) {
        String dataId = TokenManager.getDataId(context);
        Log.v("call get_concent_info");
        APLPushRequest.requestGetPushAgreementState(context, dataId, token,
                new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(@NonNull HttpClient.Response response) {
                if (!response.isOK()) {
                    Log.w("result code or status code is illegal");
                    if (listener != null) {
                        listener.onFailure();
                    }
                    return;
                }

                try {
                    PreferenceHelper preferenceHelper = new PreferenceHelper(context);
                    String result = response.getJson().getString("result");
                    if (result.equals(APLPushRequest.RESULT_CODE_NO_DATA) ||
                            result.equals(APLPushRequest.RESULT_CODE_NO_AGREEMENT_STATE)) {
                        // The server has no record, so the local data id is dropped. That sends
                        // the next registerPushAgreementState down the new-registration path.
                        Log.w("no data id exists on apl server, remove data id in shared preference");
                        TokenManager.removeDataId(context);
                        Log.v("get_concent_info was succeeded (state = UNREGISTERED)");
                        Log.v("save KEY_IS_SET_PUSH_ACCEPT false");
                        // Saving false (instead of removing the key) still makes
                        // isPushAgreementStateSyncNeeded return false later, because that check
                        // tests only whether the key exists. Reserving the notice setting makes
                        // isNoticeSettingResendNeeded return true.
                        preferenceHelper.save("isSetPushAccept", false);
                        Log.v("save KEY_IS_RESERVED_NOTICE_SETTING true");
                        preferenceHelper.save("isReservedNoticeSetting",
                                true);
                        if (listener != null) {
                            listener.onFetched(PushAgreementState.UNREGISTERED);
                        }
                        return;
                    }
                    String permissionFlag = response.getJson().getString("permission_flag");
                    // Switching on a String works here because ACCEPT and DENIAL are compile-time
                    // constants. Any other value falls through to the failure call at the end.
                    switch (permissionFlag) {
                        case APLPushRequest.ACCEPT:
                            Log.v("get_concent_info was succeeded (state = ACCEPTED)");
                            Log.v("save KEY_PUSH_ACCEPT true");
                            preferenceHelper.save("push_accept", true);
                            Log.v("save KEY_IS_SET_PUSH_ACCEPT true");
                            preferenceHelper.save("isSetPushAccept", true);
                            if (listener != null) {
                                listener.onFetched(PushAgreementState.ACCEPTED);
                            }
                            return;
                        case APLPushRequest.DENIAL:
                            Log.v("get_concent_info was succeeded (state = DENIED)");
                            Log.v("save KEY_PUSH_ACCEPT false");
                            preferenceHelper.save("push_accept", false);
                            Log.v("save KEY_IS_SET_PUSH_ACCEPT true");
                            preferenceHelper.save("isSetPushAccept", true);
                            if (listener != null) {
                                listener.onFetched(PushAgreementState.DENIED);
                            }
                            return;
                        default:
                            Log.w("illegal response : permission_frag = " + permissionFlag);
                            break;
                    }
                } catch (JSONException e) {
                    Log.w("failed. " + e);
                }
                // Reached after an unknown permission_flag or a JSONException.
                if (listener != null) {
                    listener.onFailure();
                }
            }
        });
    }

    /**
     * The guards run in order: cookie/login, then data id, then token. The cookie/login guard
     * applies only when push_accept is stored true. With false or no value (read as false) the
     * update goes ahead without a cookie.
     */
    private void updateRegistrationIdInternal(@NonNull final Context context,
                                              @NonNull String token,
                                              final ResultListener listener) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        boolean isAccept = preferenceHelper.loadBoolean(
                "push_accept", false);
        if (isAccept && !isCiRCUSCookieValid() && !LoginManager.isLoggedIn(context)) {
            Log.w("account id should not be removed");
            if (listener != null) {
                listener.onFailure();
            }
            return;
        }

        String dataId = TokenManager.getDataId(context);
        if (TextUtils.isEmpty(dataId)) {
            Log.e("no data id exists, do nothing");
            if (listener != null) {
                listener.onFailure();
            }
            return;
        }
        if (TextUtils.isEmpty(token)) {
            Log.w("registration id is null, do nothing");
            if (listener != null) {
                listener.onFailure();
            }
            return;
        }

        Log.v("call regist_push_key (update registration id)");
        APLPushRequest.requestUpdateRegistrationId(context, token, dataId,
                new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(@NonNull HttpClient.Response response) {
                if (!response.isOK()) {
                    Log.w("result code or status code is illegal");
                    if (listener != null) {
                        listener.onFailure();
                    }
                    return;
                }

                try {
                    String result = response.getJson().getString("result");
                    if (result.equals(APLPushRequest.RESULT_CODE_NO_DATA) ||
                            result.equals(APLPushRequest.RESULT_CODE_NO_AGREEMENT_STATE)) {
                        Log.w("no data id exists on apl server, remove data id in shared preference");
                        // Drops the data id the server no longer knows, so a later consent
                        // registration creates a new record.
                        TokenManager.removeDataId(context);
                        if (listener != null) {
                            listener.onFailure();
                        }
                        return;
                    }
                    Log.v("regist_push_key (update registration id) was succeeded");
                    PreferenceStore preferenceStore = new PreferenceStore();
                    // Clears the resend flag that updateRegistrationId sets before calling this
                    // method, so isTokenResendNeeded returns false after a successful update.
                    preferenceStore.putBoolean(PreferenceKey.IS_RESERVED_NOTICE_DEVICE_TOKEN, false);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } catch (JSONException e) {
                    Log.w("failed. " + e);
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            }
        });
    }

    /**
     * Fails early when no registration id can be obtained. Otherwise the fetched state is reported
     * through the listener and saved by getPushAgreementStateInternal.
     */
    public void getPushAgreementState(@NonNull final Context context,
                                      final PushAgreementListener listener) {
        getRegistrationId(context, registrationId -> {
            if (TextUtils.isEmpty(registrationId)) {
                Log.w("registration id is null, do nothing");
                if (listener != null) {
                    listener.onFailure();
                }
                return;
            }
            getPushAgreementStateInternal(context, registrationId, listener);
        });
    }

    /**
     * Returns true only when isReservedNoticeSetting exists and is true. It is set when an accept
     * was blocked or postponed, and removed after a successful registration or change.
     */
    public boolean isNoticeSettingResendNeeded(@NonNull Context context) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        if (!preferenceHelper.contains("isReservedNoticeSetting")) {
            return false;
        }
        if (!preferenceHelper.loadBoolean("isReservedNoticeSetting")) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only on a launch where the first store activity has not yet been created and
     * neither push_accept nor isSetPushAccept exists. For example, a fresh install returns true
     * once, and after the fetch stores isSetPushAccept the method returns false.
     */
    public boolean isPushAgreementStateSyncNeeded(@NonNull Context context) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);

        if (MyApplication.getInstance().isFirstStoreActivityCreated()) {
            Log.v("case of BG -> FG, return false");
            return false;
        }
        if (preferenceHelper.contains("push_accept")) {
            Log.v("push accept setting is already set, return false");
            return false;
        }
        if (preferenceHelper.contains("isSetPushAccept")) {
            Log.v("push accept setting fetch is already conducted, return false");
            return false;
        }

        return true;
    }

    /**
     * The flag may never have been written, so a null value counts as false.
     */
    public boolean isTokenResendNeeded(@NonNull Context context) {
        PreferenceStore preferenceStore = new PreferenceStore();
        Boolean isReserved = preferenceStore.getBoolean(
                PreferenceKey.IS_RESERVED_NOTICE_DEVICE_TOKEN);
        return (isReserved != null && isReserved);
    }

    /**
     * Uses TokenManager directly, so the id is not saved here. An empty id is passed through, and
     * requestNotifyPushOpened leaves it out of the body.
     */
    public void notifyPushOpened(@NonNull final Context context, @NonNull String aplMessageId,
                                 long notifyTime, final ResultListener listener) {
        TokenManager.getRegistrationId(context, registrationId -> {
            notifyPushOpenedInternal(context, registrationId, aplMessageId, notifyTime, listener);
        });
    }

    /**
     * Wraps the caller's listener so the in-progress flag is reset on either outcome before the
     * caller is notified.
     */
    public void registerPushAgreementState(@NonNull final Context context,
                                           final boolean isAccept,
                                           final RegistResultListener listener) {
        // The guard applies only when a listener is given. Calls with a null listener, such as
        // those from syncPushAgreementState and updateRegistrationId, go ahead even while another
        // registration is running.
        if (isRegisteringPushAgreementState && listener != null) {
            Log.v("registering push agreement state, failed");
            listener.onFailure(FailureReason.REGIST_REQUESTING);
            return;
        }
        isRegisteringPushAgreementState = true;
        registerPushAgreementStateInternal(context, isAccept, new RegistResultListener() {
            @Override
            public void onSuccess() {
                isRegisteringPushAgreementState = false;
                if(listener != null) {
                    listener.onSuccess();
                }
            }
            @Override
            public void onFailure(FailureReason reason) {
                isRegisteringPushAgreementState = false;
                if (listener != null) {
                    listener.onFailure(reason);
                }
            }
        });
    }

    /**
     * An accept needs either the cookie or a login. Without either, the request is not sent, and
     * the postponed setting is marked for a later resend. Otherwise a missing data id leads to a
     * new registration and a stored one leads to a consent change on the existing record.
     */
    private void registerPushAgreementStateInternal(@NonNull final Context context,
                                                    final boolean isAccept,
                                                    final RegistResultListener listener) {
        if (isAccept && !isCiRCUSCookieValid() && !LoginManager.isLoggedIn(context)) {
            Log.w("account id should not be removed, save KEY_IS_RESERVED_NOTICE_SETTING true");
            new PreferenceHelper(context).save(
                    "isReservedNoticeSetting", true);
            if (listener != null) {
                listener.onFailure(FailureReason.INVALID_COOKIE);
            }
            return;
        }

        String dataId = TokenManager.getDataId(context);
        if (TextUtils.isEmpty(dataId)) {
            Log.i("no data id exists, trying registering new registration id");
            getRegistrationId(context, registrationId -> {
                if (TextUtils.isEmpty(registrationId)) {
                    Log.w("registration id is null, do nothing");
                    if (listener != null) {
                        listener.onFailure(FailureReason.NO_REGISTRATION_ID);
                    }
                    return;
                }
                registerRegistrationId(context, registrationId, isAccept, listener);
            });
        } else {
            // The registration id may be empty on this path, in which case the change request
            // identifies the record by data_id only.
            getRegistrationId(context, registrationId -> {
                Log.v("call regist_push_key (change agreement state to " + isAccept + ")");
                APLPushRequest.requestChangePushAgreementState(context, registrationId,
                        isAccept, dataId, new HttpClient.OnResponseListener() {
                    @Override
                    public void onResponse(@NonNull HttpClient.Response response) {
                        if (!response.isOK()) {
                            Log.w("result code or status code is illegal");
                            if (listener != null) {
                                listener.onFailure(FailureReason.RESPONSE_ERROR);
                            }
                            return;
                        }
                        try {
                            String result = response.getJson().getString("result");
                            if (result.equals(APLPushRequest.RESULT_CODE_NO_DATA) ||
                                    result.equals(APLPushRequest.RESULT_CODE_NO_AGREEMENT_STATE)) {
                                Log.w("no data id exists on apl server, remove data id in shared preference");
                                // Removing the data id means the next attempt takes the
                                // new-registration branch above.
                                TokenManager.removeDataId(context);
                                if (listener != null) {
                                    listener.onFailure(FailureReason.RESPONSE_ERROR);
                                }
                                return;
                            }
                            Log.v("regist_push_key (change agreement state to " +
                                    isAccept + ") was succeeded");
                            Log.v("save KEY_PUSH_ACCEPT " + isAccept);
                            // On success the chosen state is stored, and both isSetPushAccept and
                            // the postponed-notice flag are removed.
                            // isPushAgreementStateSyncNeeded stays false because push_accept now
                            // exists.
                            new PreferenceHelper(context).
                                    save("push_accept", isAccept);
                            Log.v("remove KEY_IS_SET_PUSH_ACCEPT");
                            new PreferenceHelper(context).remove("isSetPushAccept");
                            Log.v("remove KEY_IS_RESERVED_NOTICE_SETTING");
                            new PreferenceHelper(context).remove(
                                    "isReservedNoticeSetting");
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } catch (JSONException e) {
                            Log.w("failed. " + e);
                            if (listener != null) {
                                listener.onFailure(FailureReason.RESPONSE_ERROR);
                            }
                        }
                    }
                });
            });
        }
    }

    /**
     * Sends a first-time registration and, on success, keeps the data id the server returns. Later
     * consent changes and token updates depend on that stored id.
     */
    private void registerRegistrationId(@NonNull final Context context,
                                        @NonNull String token, final boolean isAccept,
                                        final RegistResultListener listener) {
        Log.v("call regist_push_key (new registration, agreement state = " + isAccept + ")");

        APLPushRequest.requestRegisterRegistrationId(context, token, isAccept,
                new HttpClient.OnResponseListener() {
            @Override
            public void onResponse(@NonNull HttpClient.Response response) {
                if (!response.isOK()) {
                    Log.w("result code or status code is illegal");
                    if (listener != null) {
                        listener.onFailure(FailureReason.RESPONSE_ERROR);
                    }
                    return;
                }
                try {
                    String result = response.getJson().getString("result");
                    if (result.equals(APLPushRequest.RESULT_CODE_NO_DATA) ||
                            result.equals(APLPushRequest.RESULT_CODE_NO_AGREEMENT_STATE)) {
                        Log.v("registration failed");
                        if (listener != null) {
                            listener.onFailure(FailureReason.RESPONSE_ERROR);
                        }
                        return;
                    }
                    // optString returns an empty string when "data_id" is absent, so an empty id
                    // can be stored. In that case the next consent change is again a new
                    // registration.
                    TokenManager.storeDataId(context, response.getJson().optString("data_id"));
                    Log.v("save KEY_PUSH_ACCEPT " + isAccept);
                    new PreferenceHelper(context).save("push_accept", isAccept);
                    Log.v("remove KEY_IS_SET_PUSH_ACCEPT");
                    new PreferenceHelper(context).remove("isSetPushAccept");
                    Log.v("remove KEY_IS_RESERVED_NOTICE_SETTING");
                    new PreferenceHelper(context).remove("isReservedNoticeSetting");
                    Log.v("regist_push_key (new registration, agreement state = " +
                            isAccept + ") was succeeded");
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } catch (JSONException e) {
                    Log.w("failed. " + e);
                    if (listener != null) {
                        listener.onFailure(FailureReason.RESPONSE_ERROR);
                    }
                }
            }
        });
    }

    /**
     * Only an UNREGISTERED result triggers a follow-up, which registers consent as accepted with
     * no listener. ACCEPTED and DENIED were already saved during the fetch.
     */
    public void syncPushAgreementState(@NonNull final Context context) {
        Log.v("start sync push agreement state");
        getPushAgreementState(context, new PushAgreementListener() {
            @Override
            public void onFetched(PushAgreementState state) {
                Log.v("sync push agreement state was succeeded");
                if (state == PushAgreementState.UNREGISTERED) {
                    Log.v("state is UNREGISTERED, send push agreement state(true)");
                    registerPushAgreementState(context, true, null);
                }
            }

            @Override
            public void onFailure() {
                Log.w("sync push agreement state was failed");
            }
        });
    }

    /**
     * Called with a fresh token. It first clears the token resend flag and saves the token, then
     * picks one of three branches. With a stored data id, it updates the token on the server and
     * reserves a resend when consent is accepted; the reservation is cleared only when the update
     * succeeds. With no data id but a stored consent, it registers that consent anew. With
     * neither, it only saves the token.
     */
    public void updateRegistrationId(@NonNull Context context, @NonNull String token) {
        new PreferenceStore().putBoolean(PreferenceKey.IS_RESERVED_NOTICE_DEVICE_TOKEN, false);
        TokenManager.storeRegistrationId(context, token);
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        boolean isAccept = preferenceHelper.loadBoolean("push_accept");
        String dataId = TokenManager.getDataId(context);
        if (!TextUtils.isEmpty(dataId)) {
            Log.v("data id exists, update registration id");
            if (isAccept) {
                // Left true if updateRegistrationIdInternal fails, so isTokenResendNeeded reports
                // that the token must be sent again.
                new PreferenceStore().putBoolean(PreferenceKey.IS_RESERVED_NOTICE_DEVICE_TOKEN, true);
            }
            updateRegistrationIdInternal(context, token, null);
        } else if (preferenceHelper.contains("push_accept")) {
            Log.v("data id does not exists but push agreement setting exists, " +
                    "register registration id");
            if (isAccept) {
                // Marks the accept as postponed. A successful registration removes the mark, and a
                // blocked or failed one leaves it for isNoticeSettingResendNeeded.
                new PreferenceHelper(context).save(
                        "isReservedNoticeSetting", true);
            }
            registerPushAgreementState(context, isAccept, null);
        } else {
            Log.v("data id and push agreement setting don't exists, do nothing");
        }
    }
}
