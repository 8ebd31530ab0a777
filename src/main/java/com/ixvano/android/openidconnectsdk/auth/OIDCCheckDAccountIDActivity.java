/*
 * Asks the ID app service to check a given account ID and returns an error code and a check result
 * to the caller. onCreate takes the ID from the launch extra or from saved state and finishes at
 * once with -1 and NO_CHECK if it is empty. The requestOneTimeToken override issues the remote
 * check with dAccountCallback. That callback accepts the reply only when its sessionParam equals
 * this activity's, otherwise it substitutes -9003 and NO_CHECK. It then finishes through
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
 * Activity that handles check d-account-id.
 */
public class OIDCCheckDAccountIDActivity extends OIDCBaseActivity {

    /**
     * Read under "d_account_id_key" from the launch intent, or from the restored bundle on
     * recreation.
     */
    public String dAccountId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = this.getIntent();
            dAccountId = intent.getStringExtra("d_account_id_key");
        } else {
            dAccountId = savedInstanceState.getString("d_account_id_key");
        }
        if (TextUtils.isEmpty(dAccountId)) {
            finishWithResult(-1, CheckResult.NO_CHECK.getValue());
        }
    }

    /**
     * The result code is always RESULT_OK; the outcome is in the "errorCode" and
     * "d_account_id_check_result" extras.
     */
    public final void finishWithResult(int errorCode, int dAccountIdCheckResult) {
        Logger.debug("dAccount finished resultCode:" + errorCode + " ,checkResultCode:" + dAccountIdCheckResult);
        Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("d_account_id_check_result", dAccountIdCheckResult);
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
        // dAccountCallback.
        return appService.checkDAccountId(serviceKey, dAccountId, sessionParam, dAccountCallback);
    }

    //------ callback ------//
    public OidcResultCallbacks dAccountCallback = new OidcResultCallbacks.OidcResultCallbackStub() {
        @Override
        public void onCompleteCheckDAccountIDOIDC(int errorCode, int dAccountIdCheckResult, String sessionParam) {
            Logger.warn("onCompleteCheckDAccountIDOIDC sessionParamcheck before errorCode :"
                    , errorCode + " ,checkResultCode :" + dAccountIdCheckResult + " ,sessionParam :" + sessionParam);
            // The activity's field is the receiver of equals, so a null value from the callback
            // also counts as a mismatch. For example, "s1" here and "s2" from the service give
            // errorCode -9003 with NO_CHECK.
            if (!OIDCCheckDAccountIDActivity.this.sessionParam.equals(sessionParam)) {
                Logger.info("sessionParam no match.");
                dAccountIdCheckResult = CheckResult.NO_CHECK.getValue();
                errorCode = -9003;
            }
            Logger.warn("onCompleteCheckDAccountIDOIDC sessionParamcheck after errorCode :"
                    , errorCode + " ,checkResultCode :" + dAccountIdCheckResult + " ,sessionParam :" + sessionParam);
            notifyResult(OIDCCheckDAccountIDActivity.this, errorCode, dAccountIdCheckResult);
        }

        @Override
        public void onCompleteCheckServiceOIDC(int checkOpenIdResult, int resultCode, String sessionParam) {
        }

        @Override
        public void onCompleteCheckOpenIDOIDC(int checkServiceResult, int resultCode, String sessionParam) {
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
    public static void notifyResult(OIDCCheckDAccountIDActivity target, int errorCode, int dAccountIdCheckResult) {
        target.finishWithResult(errorCode, dAccountIdCheckResult);
    }
}
