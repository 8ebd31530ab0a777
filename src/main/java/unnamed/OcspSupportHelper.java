/*
 * Gives one process-wide entry point for RP cookie and OTP operations, and holds request, result
 * and callback types for them. getInstance keeps the first instance in an AtomicReference under a
 * class lock. The constructor writes the static context that every instance method passes to
 * RpCookieAuthManager.getInstance, so calling the public constructor directly replaces that
 * context for all instances. The nested request classes check optional parameters through
 * checkOptionalParameter against a blacklist of their own fixed field names.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.ixvano.android.openidconnectsdk.auth.RpCookieAuthManager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Single shared entry point. Each instance method logs its start and end around one call on the
 * object returned by RpCookieAuthManager.getInstance(context).
 */
public class OcspSupportHelper {
    /**
     * Log tag for every AppLogger call in this class and, through getTag, in the nested request
     * classes.
     */
    public static final String TAG = "J6";
    /**
     * Holds the single instance once getInstance has created it; it is read and written only
     * inside the synchronized getInstance.
     */
    public static final AtomicReference instanceRef = new AtomicReference();
    /**
     * Stays null until the first instance is constructed; afterwards it holds the application
     * context, not the caller's.
     */
    public static Context context = null;

    public static String getTag() {
        return TAG;
    }

    /**
     * Only the first call creates the instance, runs EventSenderFlowControl.fetch and creates the
     * IdAppServiceBridge. Later calls
     * return the stored instance and ignore callerContext.
     */
    public static synchronized OcspSupportHelper getInstance(Context callerContext) {
        AtomicReference atomicReference = instanceRef;
        OcspSupportHelper ocspSupportHelper = (OcspSupportHelper) atomicReference.get();
        if (ocspSupportHelper == null) {
            // The application context is stored rather than callerContext itself, so the static
            // field does not keep the caller alive.
            ocspSupportHelper = new OcspSupportHelper(callerContext.getApplicationContext());
            atomicReference.set(ocspSupportHelper);
            // The instance is stored before these calls, so a nested getInstance call on the same
            // thread during them returns it instead of creating a second one.
            EventSenderFlowControl.fetch(callerContext.getApplicationContext());
            // From here DocomoIdReceiverBase hands the ID app's broadcasts on to the bridge.
            IdAppServiceBridge.getInstance(callerContext);
        }
        return ocspSupportHelper;
    }

    public OcspSupportHelper(Context appContext) {
        context = appContext;
    }

    public enum AccountEvent {
        DOCOMOID_AUTHENTICATED,
        DOCOMOID_REMOVED,
        DOCOMOID_INVALIDATE,
        DOCOMOID_SET_DEFAULT,
        SERVICEAPP_REMOVED,
        DOCOMOID_LINKED_LINE;

        /**
         * Returns a new array on each call, in declaration order, so a caller can change it
         * without affecting others.
         */
        public static AccountEvent[] allValues() {
            return new AccountEvent[]{DOCOMOID_AUTHENTICATED, DOCOMOID_REMOVED, DOCOMOID_INVALIDATE, DOCOMOID_SET_DEFAULT, SERVICEAPP_REMOVED, DOCOMOID_LINKED_LINE};
        }
    }

    public static final class RpCookieOtpRequest implements Serializable {
        /**
         * The keys are the snake_case forms of this class's own fields, so an optional parameter
         * cannot reuse or override them. Arrays.asList gives a fixed-size list.
         */
        public static final List blacklistedParams = Arrays.asList("redirect_uri", "auth_level_uri", "service_key", "prompt", "ui_locales", "authotp", "authentication_endpoint_uri", "tag", "start_options", "authtpl");
        public String authtpl;
        /**
         * Holds only pairs that passed checkOptionalParameter; adding a key again replaces its
         * earlier value.
         */
        public HashMap optionalParams = new HashMap();
        public boolean parametersEnabled = true;
        public final String redirectUri;
        public final String authLevelUri;
        public final String serviceKey;
        public final String prompt;
        public final String uiLocales;
        public final String authOtp;
        public final String authenticationEndpointUri;
        public final String tag;
        public final int startOptions;

        /**
         * startOptions is not passed to the constructor log.
         */
        public RpCookieOtpRequest(String redirectUri, String authLevelUri, String serviceKey, String prompt, String uiLocales, String authOtp, String authenticationEndpointUri, String tag, int startOptions) {
            AppLogger.logConstructor(OcspSupportHelper.getTag(), "GetRPCookieOTPRequest", this, redirectUri, authLevelUri, serviceKey, prompt, uiLocales, authOtp, authenticationEndpointUri, tag);
            this.redirectUri = redirectUri;
            this.authLevelUri = authLevelUri;
            this.serviceKey = serviceKey;
            this.prompt = prompt;
            this.uiLocales = uiLocales;
            this.authOtp = authOtp;
            this.authenticationEndpointUri = authenticationEndpointUri;
            this.tag = tag;
            this.startOptions = startOptions;
        }

        /**
         * Returns the check result and changes the map only on true. E.g. ("prompt", "x") is
         * refused as blacklisted, ("color", "") as too short, and ("color", "red") is stored.
         */
        public boolean addOptionalParameter(String key, String value) {
            AppLogger.logStartArgs(OcspSupportHelper.getTag(), "addOptionalParameter", this, key, value);
            boolean isValidOptionalParameter = OcspSupportHelper.isValidOptionalParameter(key, value, blacklistedParams);
            if (isValidOptionalParameter) {
                this.optionalParams.put(key, value);
            }
            AppLogger.logEndResult(OcspSupportHelper.getTag(), "addOptionalParameter", this, Boolean.valueOf(isValidOptionalParameter));
            return isValidOptionalParameter;
        }

        /**
         * authtpl is on the blacklist, so this setter is the only way to set it; it is not checked
         * for length or null.
         */
        public void setAuthtpl(String authtpl) {
            AppLogger.logStartArgs(OcspSupportHelper.getTag(), "setAuthtpl", this, authtpl);
            this.authtpl = authtpl;
            AppLogger.logEnd(OcspSupportHelper.getTag(), "setAuthtpl", this);
        }
    }

    public interface OtpRefreshCallback {
        void onResult(int result);
    }

    public static abstract class BaseRequest implements Serializable {
    }

    /**
     * Immutable result values; every field is final and set once in the constructor.
     */
    public static final class RpCookieInfo {
        public final int code;
        public final int subCode;
        public final int retryCount;
        public final int detailCode;
        public final String message;
        public final long timestamp;

        public RpCookieInfo(int code, int subCode, int retryCount, int detailCode, String message, long timestamp) {
            this.code = code;
            this.subCode = subCode;
            this.retryCount = retryCount;
            this.detailCode = detailCode;
            this.message = message;
            this.timestamp = timestamp;
        }
    }

    /**
     * Unlike RpCookieOtpRequest, tag is an int here and this class has no startOptions and no
     * parametersEnabled. The blacklist is the same.
     */
    public static final class RpCookieOtpNoIdAppRequest implements Serializable {
        public static final List blacklistedParams = Arrays.asList("redirect_uri", "auth_level_uri", "service_key", "prompt", "ui_locales", "authotp", "authentication_endpoint_uri", "tag", "start_options", "authtpl");
        public String authtpl;
        public HashMap optionalParams = new HashMap();
        public final String redirectUri;
        public final String authLevelUri;
        public final String serviceKey;
        public final String prompt;
        public final String uiLocales;
        public final String authOtp;
        public final String authenticationEndpointUri;
        public final int tag;

        /**
         * Delegates with tag 0.
         */
        public RpCookieOtpNoIdAppRequest(String redirectUri, String authLevelUri, String serviceKey, String prompt, String uiLocales, String authOtp, String authenticationEndpointUri) {
            this(redirectUri, authLevelUri, serviceKey, prompt, uiLocales, authOtp, authenticationEndpointUri, 0);
        }

        public RpCookieOtpNoIdAppRequest(String redirectUri, String authLevelUri, String serviceKey, String prompt, String uiLocales, String authOtp, String authenticationEndpointUri, int tag) {
            // tag is not passed to the constructor log.
            AppLogger.logConstructor(OcspSupportHelper.getTag(), "GetRPCookieOTPNoIdAppRequest", this, redirectUri, authLevelUri, serviceKey, prompt, uiLocales, authOtp, authenticationEndpointUri);
            this.redirectUri = redirectUri;
            this.authLevelUri = authLevelUri;
            this.serviceKey = serviceKey;
            this.prompt = prompt;
            this.uiLocales = uiLocales;
            this.authOtp = authOtp;
            this.authenticationEndpointUri = authenticationEndpointUri;
            this.tag = tag;
        }

        public void setAuthtpl(String authtpl) {
            AppLogger.logStartArgs(OcspSupportHelper.getTag(), "setAuthtpl", this, authtpl);
            this.authtpl = authtpl;
            AppLogger.logEnd(OcspSupportHelper.getTag(), "setAuthtpl", this);
        }
    }

    public interface LogoutCallback {
        void onResult(int result);
    }

    public interface RpCookieCallback {
        void onResult(int result, Map map);
    }

    /**
     * Checks in this order: null key or value, then blacklisted key, then lengths. Each failure
     * logs its reason and returns false. blacklist must not be null.
     */
    public static boolean checkOptionalParameter(String key, String value, List blacklist) {
        AppLogger.logStartArgs(TAG, "checkOptionalParameter", null, key, value, blacklist);
        if (key == null || value == null) {
            AppLogger.logMessage(TAG, "checkOptionalParameter", "Parameter is null", key, value);
            AppLogger.logEndResult(TAG, "checkOptionalParameter", null, Boolean.FALSE);
            return false;
        }
        if (blacklist.contains(key)) {
            AppLogger.logMessage(TAG, "checkOptionalParameter", "Add Blacklist Parameter", key);
            AppLogger.logEndResult(TAG, "checkOptionalParameter", null, Boolean.FALSE);
            return false;
        }
        // Limits are 1 to 36 characters for the key and 1 to 10240 for the value, counted in
        // UTF-16 units by length(). E.g. a 37-character key or a 10241-character value is refused.
        if (key.isEmpty() || key.length() > 36 || value.isEmpty() || value.length() > 10240) {
            AppLogger.logMessage(TAG, "checkOptionalParameter", "Invalid length", key, value);
            AppLogger.logEndResult(TAG, "checkOptionalParameter", null, Boolean.FALSE);
            return false;
        }
        AppLogger.logEndResult(TAG, "checkOptionalParameter", null, Boolean.TRUE);
        return true;
    }

    /**
     * Log entries use the name getRPCookieOTPNoIdApp, not this method's name.
     */
    public void getOtpWithoutIdApp(Activity activity, int requestCode, RpCookieOtpNoIdAppRequest rpCookieOtpNoIdAppRequest) {
        AppLogger.logStartArgs(TAG, "getRPCookieOTPNoIdApp", this, activity, Integer.valueOf(requestCode), rpCookieOtpNoIdAppRequest);
        RpCookieAuthManager.getInstance(context).getRpCookieOtpNoIdApp(activity, requestCode, rpCookieOtpNoIdAppRequest);
        AppLogger.logEnd(TAG, "getRPCookieOTPNoIdApp", this);
    }

    public void fetchRpCookieValue(String[] domains, String servicePlusKey, boolean isGetValue, RpCookieCallback rpCookieCallback) {
        AppLogger.logStartArgs(TAG, "getRPCookieValue", this, domains, servicePlusKey, Boolean.valueOf(isGetValue), rpCookieCallback);
        // Adapts the caller's callback to the manager's callback type; a null callback is passed
        // on as null rather than wrapped.
        RpCookieAuthManager.CookieValueCallback callback = rpCookieCallback != null ? (result, map) -> {
            rpCookieCallback.onResult(result, map);
        } : null;
        RpCookieAuthManager.getInstance(context).getRpCookieValue(domains, servicePlusKey, isGetValue, callback);
        AppLogger.logEnd(TAG, "getRPCookieValue", this);
    }

    /**
     * Only the start is logged without arguments, so domains does not appear in the log. The
     * manager's list is returned as is.
     */
    public List verifyRpCookie(String[] domains) {
        AppLogger.logStart(TAG, "verifyRPCookie", this);
        List verifyRpCookie = RpCookieAuthManager.getInstance(context).verifyRpCookie(domains);
        AppLogger.logEndResult(TAG, "verifyRPCookie", this, verifyRpCookie);
        return verifyRpCookie;
    }

    public void refreshRpCookieOtp(String authOtp, OtpRefreshCallback otpRefreshCallback) {
        AppLogger.logStartArgs(TAG, "refreshRPCookieOTP", this, authOtp, otpRefreshCallback);
        // Adapts the callback in the same way, with null passed on as null.
        RpCookieAuthManager.RefreshOtpCallback callback = otpRefreshCallback != null ? result -> {
            otpRefreshCallback.onResult(result);
        } : null;
        RpCookieAuthManager.getInstance(context).refreshRpCookieOtp(authOtp, callback);
        AppLogger.logEnd(TAG, "refreshRPCookieOTP", this);
    }

    public void logoutRpCookie(String serviceName, LogoutCallback logoutCallback) {
        AppLogger.logStartArgs(TAG, "logoutRPCookie", this, serviceName, logoutCallback);
        // Unlike the other methods, the caller's callback is passed on directly, without an
        // adapter.
        RpCookieAuthManager.getInstance(context).logoutRpCookie(serviceName, logoutCallback);
        AppLogger.logEnd(TAG, "logoutRPCookie", this);
    }

    /**
     * Used by RpCookieOtpRequest.addOptionalParameter; the result is the same as
     * checkOptionalParameter's.
     */
    public static boolean isValidOptionalParameter(String key, String value, List blacklist) {
        return checkOptionalParameter(key, value, blacklist);
    }

    /**
     * Each call looks up the manager again through the static context and logs the code it
     * returns.
     */
    public int getErrorCode() {
        AppLogger.logStart(TAG, "getErrorCode", this);
        int errorCode = RpCookieAuthManager.getInstance(context).getErrorCode();
        AppLogger.logEndResult(TAG, "getErrorCode", this, Integer.valueOf(errorCode));
        return errorCode;
    }

    public boolean hasRefreshToken() {
        AppLogger.logStart(TAG, "hasRefreshToken", this);
        boolean hasRefreshToken = RpCookieAuthManager.getInstance(context).hasRefreshToken();
        AppLogger.logEndResult(TAG, "hasRefreshToken", this, Boolean.valueOf(hasRefreshToken));
        return hasRefreshToken;
    }
}
