/*
 * Asks the ID app service to check a given OpenID and returns an error code and a check result to
 * the caller. onCreate requires a non-empty ID and otherwise records -906 and finishes through
 * finishWithError with -999. The requestOneTimeToken override issues the remote check with
 * openIdCallback. That callback accepts the reply only when its sessionParam equals this
 * activity's, otherwise it substitutes -9003 and NO_CHECK. It then finishes through
 * finishWithResult.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import unnamed.Logger;
import unnamed.OidcResultCallbacks;
import unnamed.BrowserUtils;

/**
 * Activity that handles check openId.
 */
public class OIDCCheckOpenIDActivity extends OIDCBaseActivity {
    /**
     * Holds the ID passed to checkOpenId; it is required to be non-empty before any request.
     */
    public String openId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = this.getIntent();
            // openId is read from the launch extra or from restored state under
            // "open_id_key".
            openId = intent.getStringExtra("open_id_key");
        } else {
            openId = savedInstanceState.getString("open_id_key");
        }
        // Unlike the account-ID check, an empty ID records an error code on RpCookieAuthManager
        // and finishes with -999 rather than -1.
        if (TextUtils.isEmpty(openId)) {
            Logger.debug("getOpenID Error");
            RpCookieAuthManager.getInstance(this).setErrorCode(-906);
            finishWithError(-999);
        }
    }

    /**
     * The result code is always RESULT_OK; the outcome is in the "errorCode" and
     * "open_id_check_result" extras.
     */
    private void finishWithResult(int errorCode, int openIdCheckResult) {
        Logger.debug("OpenID finished resultCode:" + errorCode + " ,checkResultCode:" + openIdCheckResult);
        Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("open_id_check_result", openIdCheckResult);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public int mapErrorCode(int errorCode) {
        // Delegates to BrowserUtils.convertResultCode with this activity as context.
        return BrowserUtils.convertResultCode(this, errorCode);
    }

    @Override
    public synchronized int requestOneTimeToken() throws RemoteException {
        // Returns the value from the remote call; the check result itself arrives later through
        // openIdCallback.
        return appService.checkOpenId(serviceKey, openId, sessionParam, openIdCallback);
    }

    //------ callback ------//
    public OidcResultCallbacks openIdCallback = new OidcResultCallbacks.OidcResultCallbackStub() {
        @Override
        public void onCompleteCheckDAccountIDOIDC(int errorCode, int dAccountIdCheckResult, String sessionParam) {
        }

        @Override
        public void onCompleteCheckServiceOIDC(int checkOpenIdResult, int resultCode, String sessionParam) {
        }

        @Override
        public void onCompleteCheckOpenIDOIDC(int errorCode, int openIdCheckResult, String sessionParam) {
            Logger.warn("onCompleteCheckOpenIDOIDC sessionParamcheck before errorCode :"
                    , errorCode + " ,checkResultCode :" + openIdCheckResult + " ,sessionParam :" + sessionParam);
            // A null sessionParam from the service also fails, because the activity's own value is
            // the receiver of equals. On mismatch the service's values are replaced by -9003 and
            // NO_CHECK.
            if (!OIDCCheckOpenIDActivity.this.sessionParam.equals(sessionParam)) {
                Logger.info("sessionParam no match.");
                openIdCheckResult = CheckResult.NO_CHECK.getValue();
                errorCode = -9003;
            }
            Logger.warn("onCompleteCheckOpenIDOIDC sessionParamcheck after errorCode :"
                    , errorCode + " ,checkResultCode :" + openIdCheckResult + " ,sessionParam :" + sessionParam);
            notifyResult(OIDCCheckOpenIDActivity.this, errorCode, openIdCheckResult);
        }

        @Override
        public void onCompleteGetIdTokenOIDC(int idTokenResult, String idToken, String sessionParam) {
        }

        @Override
        public void onCompleteGetAuthTokenOIDC(int getAuthTokenResult, String authToken, String sessionParam) {
        }

        @Override
        public void onCompleteGetIdToken(int idTokenResult, String idToken) {
        }
    };

    /**
     * Static helper the callback uses to finish the target activity.
     */
    public static void notifyResult(OIDCCheckOpenIDActivity target, int errorCode, int openIdCheckResult) {
        target.finishWithResult(errorCode, openIdCheckResult);
    }
}
