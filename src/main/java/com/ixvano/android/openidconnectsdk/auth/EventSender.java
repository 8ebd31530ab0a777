package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.EventSenderFlowControl;
import unnamed.SequenceParameters;

/**
 * One event of the sign-in SDK's event log: an SDK API call, a connection to the sign-in server
 * or a call to the ID app (DAC), each with a start and an end event, its parameters and what went
 * wrong. send() writes the event to the device log: the event-log server belongs to the sign-in
 * service, which is not rebuilt here (see README).
 */
public class EventSender {

    public enum EventType { API_START, API_END, CONNECTION_START, CONNECTION_END, DAC_START, DAC_END }

    /** Query parameters of an ID-app redirect that an event records. */
    public static final class ParamKeys {
        public static final String[] QUERY_KEYS = {"error", "error_description", "id_error"};
    }

    /** Query parameters of a browser redirect that an event records. */
    public static final class QueryParams {
        public static String[] params = {"error", "error_description"};
    }

    /** Members of a sign-in server response that a connection-end event records. */
    public static final class ResponseKeys {
        public static final String[] CODE_KEYS = {"result", "errorReason"};
    }

    /** Members of an RP-cookie server response that a connection-end event records. */
    public static final class ErrorKeys {
        public static String[] codeKeys = {"result", "errorReason"};
    }

    private static final String TAG = "EventSender";
    private static EventSender instance;

    private final String api;
    private final EventType type;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> optionalParams = new LinkedHashMap<>();

    private EventSender(String api, EventType type) {
        this.api = api;
        this.type = type;
    }

    /** An event of the same API call as the given one, of another type. */
    public EventSender(EventSender parent, EventType type) {
        this(parent == null ? "unknown" : parent.api, type);
        if (parent != null) {
            optionalParams.putAll(parent.optionalParams);
        }
    }

    // ---- events of each SDK API call ----

    public static EventSender create(EventType type) { return new EventSender("getAuthCode", type); }
    public static EventSender forGetErrorCode(EventType type) { return new EventSender("getErrorCode", type); }
    public static EventSender forHasRefreshToken(EventType type) { return new EventSender("hasRefreshToken", type); }
    public static EventSender forVerifyRpCookie(EventType type) { return new EventSender("verifyRPCookie", type); }
    public static EventSender forRefreshRpCookieOtp(EventType type) { return new EventSender("refreshRPCookieOTP", type); }
    public static EventSender forLogoutRpCookie(EventType type) { return new EventSender("logoutRPCookie", type); }
    public static EventSender forGetRpCookieValue(EventType type) { return new EventSender("getRPCookieValue", type); }
    public static EventSender newGetRpCookieOtp(EventType type) { return new EventSender("getRPCookieOTP", type); }
    public static EventSender newGetRpCookieOtpMulti(EventType type) { return new EventSender("getRPCookieOTPMulti", type); }
    public static EventSender newGetRpCookieOtpNoIdApp(EventType type) { return new EventSender("getRPCookieOTPNoIdApp", type); }
    public static EventSender newGetRpCookieOtpInBackground(EventType type) { return new EventSender("getRPCookieOTPInBackground", type); }

    /** The event of a redirect that reached the SDK without a pending request. */
    public static synchronized EventSender getInstance() {
        if (instance == null) {
            instance = new EventSender("redirect", EventType.API_END);
        }
        return instance;
    }

    // ---- events of the ID-app calls made during an API call ----

    public EventSender createIdSettingStateEvent(EventType type) { return dac("getIdSettingState", type); }
    public EventSender createCheckServiceEvent(EventType type) { return dac("checkService", type); }
    public EventSender createRegistServiceEvent(EventType type) { return dac("registService", type); }
    public EventSender createSetHasIdInductionEvent(EventType type) { return dac("setHasIdInduction", type); }
    public EventSender createUpdateExecutionIdInductionEvent(EventType type) { return dac("updateExecutionIdInduction", type); }
    public EventSender createOneTimeTokenEvent(EventType type) { return dac("getOneTimeToken", type); }
    public EventSender createOidcAuthEvent(EventType type) { return dac("oidcAuth", type); }

    private EventSender dac(String call, EventType type) {
        EventSender event = new EventSender(this, type);
        event.params.put("dac", call);
        return event;
    }

    // ---- parameters ----

    public void put(String key, Object value) { params.put(key, String.valueOf(value)); }
    public void putParam(String key, String value) { params.put(key, value); }
    public void putArray(String key, String[] values) { params.put(key, values == null ? null : String.join(",", values)); }
    public void putList(String key, List<String> values) { params.put(key, values == null ? null : String.join(",", values)); }
    public void putResultList(List<String> values) { putList("result", values); }

    /** Records a long value cut into the given number of parts, as key1, key2 ... */
    public void putSplitParam(String key, String value, int parts) {
        if (value == null) {
            params.put(key, null);
            return;
        }
        int size = (value.length() + parts - 1) / parts;
        for (int i = 0; i < parts; i++) {
            int start = Math.min(value.length(), i * size);
            params.put(key + (i + 1), value.substring(start, Math.min(value.length(), start + size)));
        }
    }

    public void setEndpoint(Uri endpoint, String fallback) { params.put("endpoint", endpoint != null ? endpoint.toString() : fallback); }
    public void setResponseCode(int code) { params.put("responseCode", String.valueOf(code)); }
    public void setHttpStatusCode(int code) { params.put("httpStatusCode", String.valueOf(code)); }
    public void setErrorCode(int code) { params.put("errorCode", String.valueOf(code)); }
    public void setDetailedErrorCode(int code) { params.put("detailedErrorCode", String.valueOf(code)); }
    public void setErrorPoint(String point) { params.put("errorPoint", point); }
    public void setMethodName(String methodName) { params.put("methodName", methodName); }
    public void setErrorMessage(String message) { params.put("errorMessage", message); }
    public void setMessage(String message) { params.put("message", message); }

    public void setException(Throwable e) {
        params.put("exception", e == null ? null : e.getClass().getName() + ": " + e.getMessage());
    }

    /** Records the given members of a server response. */
    public void setResponse(JSONObject json, String[] keys) { addJsonParams(json, keys); }

    public void addJsonParams(JSONObject json, String[] keys) {
        if (json == null || keys == null) {
            return;
        }
        for (String key : keys) {
            if (json.has(key)) {
                params.put(key, String.valueOf(json.opt(key)));
            }
        }
    }

    public void addQueryParams(Uri uri, String[] keys) {
        if (uri == null || keys == null || uri.isOpaque()) {
            return;
        }
        for (String key : keys) {
            String value = uri.getQueryParameter(key);
            if (value != null) {
                params.put(key, value);
            }
        }
    }

    /** Records the extras of an intent sent to the ID app (their names and values). */
    public void addIntentExtras(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                params.put(key, String.valueOf(extras.get(key)));
            }
        }
    }

    /** The optional parameters of the caller's request, which every event of the call records. */
    public void setOptionalParams(Map<?, ?> optional) {
        optionalParams.clear();
        if (optional != null) {
            for (Map.Entry<?, ?> entry : optional.entrySet()) {
                optionalParams.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
    }

    public void addOptionalParams(EventSender source) {
        if (source != null) {
            params.putAll(source.optionalParams);
        }
    }

    // ---- keeping an event across an activity's recreation ----

    public void writeToBundle(Bundle bundle) {
        Bundle state = new Bundle();
        state.putString("api", api);
        state.putString("type", type.name());
        Bundle optional = new Bundle();
        for (Map.Entry<String, String> entry : optionalParams.entrySet()) {
            optional.putString(entry.getKey(), entry.getValue());
        }
        state.putBundle("optionalParams", optional);
        bundle.putBundle(TAG, state);
    }

    /** The event that writeToBundle kept, or null when the bundle holds none. */
    public static EventSender fromBundle(Bundle bundle) {
        Bundle state = bundle == null ? null : bundle.getBundle(TAG);
        if (state == null) {
            return null;
        }
        EventSender event = new EventSender(state.getString("api"), EventType.valueOf(state.getString("type")));
        Bundle optional = state.getBundle("optionalParams");
        if (optional != null) {
            for (String key : optional.keySet()) {
                event.optionalParams.put(key, optional.getString(key));
            }
        }
        return event;
    }

    /**
     * Writes the event, as one JSON object, to the device log, when the flow control (fetched at
     * the SDK's start) allows events and this API's: an API start begins or continues its sequence.
     */
    public void send(Context context) {
        String rpcName = "rpc_" + api;
        if (!EventSenderFlowControl.isEnabled() || !EventSenderFlowControl.canSendEvent(rpcName)) {
            return;
        }
        if (type == EventType.API_START && context != null) {
            SequenceParameters.calculate(context, api, rpcName, api.endsWith("InBackground"), false);
        }
        JSONObject event = new JSONObject();
        try {
            event.put("api", api);
            event.put("type", type.name());
            event.put("sequenceId", SequenceParameters.getSequenceId());
            event.put("sequenceNo", SequenceParameters.getSequenceNo());
            event.put("sequencePattern", SequenceParameters.getSequencePattern());
            event.put("package", context == null ? null : context.getPackageName());
            event.put("time", System.currentTimeMillis());
            for (Map.Entry<String, String> entry : params.entrySet()) {
                event.put(entry.getKey(), entry.getValue());
            }
        } catch (org.json.JSONException e) {
            Log.e(TAG, "event not written", e);
            return;
        }
        Log.i(TAG, event.toString());
    }
}
