/*
 * Obtains a one-time token from the identity-manager app by filling in the two hooks of the base
 * activity. requestOneTimeToken sends requestAuthCode on the bound appService with the session
 * value. The reply arrives on oneTimeTokenCallback, which checks that session value and finishes
 * with the error code and token. Error codes on the failure path are converted by
 * BrowserUtils.convertResultCode.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;

import unnamed.AppLogger;
import unnamed.BrowserUtils;
import unnamed.OidcCallbacks;

public class OIDCGetOneTimeTokenActivity extends OIDCBaseActivity {

    @Override
    public int mapErrorCode(final int errorCode) {
        return BrowserUtils.convertResultCode(this, errorCode);
    }

    @Override
    public synchronized int requestOneTimeToken() throws RemoteException {
        // appService is set by the base connection callback; bindAndRequest calls this after its
        // bindLatch wait.
        return appService.requestAuthCode(serviceKey, sessionParam, oneTimeTokenCallback);
    }

    public OidcCallbacks oneTimeTokenCallback = new OidcCallbacks.Stub() {
        @Override
        public void onCompleteGetLocation(int requestId, int resultCode, String location) {
            // ignored
        }

        @Override
        public void onReceiveLocation(
                int requestId,
                String location) {
        }

        @Override
        public void onCompleteGetOneTimeTokenOIDC(
                int errorCode, String oneTimeToken, String sessionParam) {
            AppLogger.debugArgs("onCompleteGetOneTimeTokenOIDC sessionParamcheck before errorCode :",
                    errorCode + " ,sessionParam :" + sessionParam);
            // A reply whose sessionParam differs from this activity's value, null included, is
            // turned into -8003 with an empty token.
            if (!OIDCGetOneTimeTokenActivity.this.sessionParam.equals(sessionParam)) {
                AppLogger.info("sessionParam no match.");
                errorCode = -8003;
                oneTimeToken = "";
            }
            AppLogger.debugArgs("onCompleteGetOneTimeTokenOIDC sessionParamcheck after errorCode :",
                    errorCode + " ,sessionParam :" + sessionParam);
            // This is the only callback method that finishes the activity; the others are left
            // empty.
            OIDCGetOneTimeTokenActivity.this.finishWithToken(errorCode, oneTimeToken);
        }

        @Override
        public void onCompleteGetCooperativeLinkingKey(int requestId, int resultCode, String cooperativeLinkingKey) {
            // ignored
        }

        @Override
        public void onCompleteGetAuthCode(int resultCode, int requestId, String authCode) {
        }

        @Override
        public void onCompleteGetAccessToken(int requestId, String authCode, String accessToken) {
        }

    };

    /**
     * Unlike finishWithError, this passes resultCode through without calling mapErrorCode.
     */
    public final void finishWithToken(final int resultCode, final String oneTimeToken) {
        AppLogger.debug("oneTimeToken finished resultCode :" + resultCode);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("errorCode", resultCode);
        resultIntent.putExtra("one_time_token_key", oneTimeToken);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
