/*
 * Requests an auth token from the ID app service and returns it with an error code to the caller.
 * The requestOneTimeToken override calls getAuthToken with authTokenCallback. Only
 * onCompleteGetAuthTokenOIDC acts: it checks that the reply's sessionParam equals this activity's
 * and finishes through finishWithToken. Tokens are passed through maskToken before logging.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import unnamed.Logger;
import unnamed.OidcResultCallbacks;
import unnamed.BrowserUtils;

/**
 * Activity that handles get auth token.
 */
public class OIDCGetAuthTokenActivity extends OIDCBaseActivity {
    @Override
    public int mapErrorCode(int errorCode) {
        return BrowserUtils.convertResultCode(this, errorCode);
    }

    @Override
    public synchronized int requestOneTimeToken() throws RemoteException {
        // Returns the value from the remote call; the token itself arrives later through
        // authTokenCallback.
        return appService.getAuthToken(serviceKey, sessionParam, authTokenCallback);
    }

    /**
     * The result code is always RESULT_OK; the outcome is in the "errorCode" and "auth_token_key"
     * extras, and the token is logged only in masked form.
     */
    public final void finishWithToken(int errorCode, String authToken) {
        Logger.debug("authToken finished resultCode :" + errorCode + " ,authToken: " + maskToken(authToken));
        Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("auth_token_key", authToken);
        setResult(RESULT_OK, intent);
        finish();
    }

    // Keeps the token itself out of the log
    private static String maskToken(String authToken) {
        // Null or empty gives "", and any other token gives "***" whatever its length.
        return TextUtils.isEmpty(authToken) ? "" : "***";
    }

    //------ callback ------//
    public OidcResultCallbacks authTokenCallback = new OidcResultCallbacks.OidcResultCallbackStub() {

        @Override
        public void onCompleteCheckDAccountIDOIDC(int errorCode, int authTokenCheckResult, String sessionParam) {

        }

        @Override
        public void onCompleteCheckServiceOIDC(int checkServiceResult, int resultCode, String sessionParam) {
        }

        @Override
        public void onCompleteCheckOpenIDOIDC(int checkServiceResult, int resultCode, String sessionParam) {
        }

        @Override
        public void onCompleteGetIdTokenOIDC(int idTokenResult, String idToken, String sessionParam) {
        }

        @Override
        public void onCompleteGetAuthTokenOIDC(int getAuthTokenResult, String authToken, String sessionParam) {
            Logger.warn("onCompleteGetAuthTokenOIDC sessionParamcheck before errorCode :"
                    , getAuthTokenResult + " ,token :" + maskToken(authToken) + " ,sessionParam :" + sessionParam);
            // On a mismatch, including a null sessionParam from the service, the code becomes
            // -8003 and the token is replaced by "". A token from another session is therefore not
            // passed on.
            if (!OIDCGetAuthTokenActivity.this.sessionParam.equals(sessionParam)) {
                Logger.info("sessionParam no match.");
                getAuthTokenResult = -8003;
                authToken = "";
            }
            Logger.warn("onCompleteGetAuthTokenOIDC sessionParamcheck after errorCode :"
                    , getAuthTokenResult + " ,token :" + maskToken(authToken) + " ,sessionParam :" + sessionParam);
            notifyResult(OIDCGetAuthTokenActivity.this, getAuthTokenResult, authToken);
        }

        @Override
        public void onCompleteGetIdToken(int idTokenResult, String idToken) {
        }
    };

    /**
     * Static helper the callback uses to finish the target activity with the token.
     */
    public static void notifyResult(OIDCGetAuthTokenActivity target, int errorCode, String authToken) {
        target.finishWithToken(errorCode, authToken);
    }
}
