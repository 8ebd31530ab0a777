/*
 * Concrete authentication activity on AuthenticationBaseActivity: it holds the
 * AuthorizationRequest, supplies its redirect and request URIs, and turns each outcome the base
 * class reports (cancel, error response, success, dac error) into an update of
 * RpCookieAuthManager's auth state. authRequest and userAgentSet are its instance state, saved as
 * a JSON string and a boolean in onSaveInstanceState and read back in restoreInstanceState. It
 * also adds request data to the intents for the ID app and AuthWebViewActivity, rewrites the
 * request to carry an authotp parameter, and feeds connection and API events to EventSender.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.BrowserUtils;
import unnamed.OcspSupportHelper;
import unnamed.RequestStore;

/**
 * 認証処理を行う Activity
 */
public class AuthenticationActivity extends AuthenticationBaseActivity {
    private static final String TAG = "AuthenticationActivity";

    /**
     * Forwarded to AuthWebViewActivity as isSetUserAgent, where true appends a token to the user
     * agent; saved under IS_SET_USER_AGENT.
     */
    public boolean userAgentSet = false;
    /**
     * Request driving the flow; restored from its JSON form after recreation and rebuilt with an
     * authotp parameter by onAuthOtpReceived.
     */
    public AuthorizationRequest authRequest;

    @Override
    public Uri getRedirectUri() {
        return authRequest.redirectUri;
    }

    @Override
    public Uri getRequestUri() {
        return authRequest.toUri();
    }

    /**
     * 認証キャンセル時の遷移結果処理
     */
    @Override
    public int handleAuthCancel() {
        AppLogger.methodStart(TAG, "handleAuthCancelResponse", this);
        int returnResult = super.handleAuthCancel();
        AuthorizationException e = AuthorizationException.Errors.cancelled;
        RpCookieAuthManager.getInstance(this).updateAuthState(null, e);
        AppLogger.methodEndResult(TAG, "handleAuthCancelResponse", this, returnResult);
        return returnResult;
    }

    /**
     * 認証結果に含まれるエラー時の遷移結果処理
     */
    @Override
    public int handleAuthErrorResponse(Uri uri) {
        AppLogger.methodStart(TAG, "handleAuthErrorResponse", this);
        int returnResult = super.handleAuthErrorResponse(uri);
        AuthorizationException e = AuthorizationException.fromUri(uri);
        RpCookieAuthManager.getInstance(this).updateAuthState(null, e);
        AppLogger.methodEndResult(TAG, "handleAuthErrorResponse", this, returnResult);
        return returnResult;
    }

    /**
     * 認証成功時の遷移結果処理
     */
    @Override
    public int handleUnknownResponse(Uri uri) {
        AppLogger.methodStart(TAG, "handleAuthSuccessResponse", this);
        AuthorizationResponse authResponse;

        try {
            authResponse = new AuthorizationResponse.Builder(authRequest)
                    .setUri(uri)
                    .build();

            // validate the state
            if (authRequest == null || authRequest.state == null
                    || !authRequest.state.equals(authResponse.state)) {
                AuthorizationException e = AuthorizationException.Errors.invalidState;
                RpCookieAuthManager.getInstance(this).updateAuthState(null, e);
                AppLogger.methodEndResult(TAG, "handleAuthSuccessResponse", this,
                        e.code);
                return e.code;
            }

            RpCookieAuthManager.getInstance(this).updateAuthState(authResponse, null);
        } catch (RuntimeException ex) {
            AppLogger.methodException(TAG, "handleAuthSuccessResponse", this, ex);
            final int returnResult = -999;
            AppLogger.methodEndResult(TAG, "handleAuthSuccessResponse", this, returnResult);

            // Callers get only -999; the more specific -918 goes to RpCookieAuthManager and, when
            // present, the event logger.
            RpCookieAuthManager.getInstance(this).setErrorCode(-918);
            if (eventLogger != null) {
                eventLogger.setException(ex);
                eventLogger.setMethodName("handleAuthSuccessResponse");
                eventLogger.setDetailedErrorCode(-918);
            }
            return returnResult;
        }

        AppLogger.methodEndResult(TAG, "handleAuthSuccessResponse", this, 0);
        return 0;
    }

    @Override
    public int handleDacErrorResponse(Uri uri) {
        AppLogger.methodStart(TAG, "handleDacErrorResponse", this);
        int returnResult = super.handleDacErrorResponse(uri);
        AuthorizationException e = AuthorizationException.Errors.dacError;
        RpCookieAuthManager.getInstance(this).updateAuthState(null, e);
        AppLogger.methodEndResult(TAG, "handleDacErrorResponse", this, returnResult);
        return returnResult;
    }

    @Override
    public void onCreateAuth(Bundle savedInstanceState) {
        AppLogger.methodStartArgs(TAG, "onCreateMain", this, savedInstanceState);

        Intent intent = getIntent();
        if (intent.hasExtra("errorCode")) {
            int errorCode = intent.getIntExtra("errorCode", 0);
            finishWithResult(errorCode);
        } else {
            if (savedInstanceState == null) {
                this.eventLogger = EventSender.create(EventSender.EventType.API_END);
            }
            onCreateByGetAuthCode(intent, savedInstanceState);
        }
        AppLogger.methodEnd(TAG, "onCreateMain", this);
    }

    @Override
    public void onResumeAuth() {
        AppLogger.methodStart(TAG, "onResumeMain", this);
        // Runs on every resume, so the authentication state is re-checked each time the activity
        // returns to the front.
        handleAuthenticationState();
        AppLogger.methodEnd(TAG, "onResumeMain", this);
    }

    /**
     * IDアプリ起動のIntentに引数を付加
     */
    @Override
    public void configureIdAppIntent(Intent intent) {
        AppLogger.methodStartArgs(TAG, "putExtraToStartIdAppIntent", this, intent);
        intent.putExtra("AUTH_TYPE", authRequest.config.authType);
        intent.putExtra("REQUEST_URI", authRequest.toUri().toString());
        intent.putExtra("SERVICE_KEY", authRequest.config.serviceKey);
        AppLogger.methodEnd(TAG, "putExtraToStartIdAppIntent", this);
    }

    /**
     * AuthWebViewActivity起動のIntentに引数を付加
     */
    @Override
    public void putExtraToWebViewIntent(Intent intent) {
        AppLogger.methodStart(TAG, "putExtraToWebViewIntent", this);

        // Base extras are added first, then isSetUserAgent from userAgentSet.
        super.putExtraToWebViewIntent(intent);

        intent.putExtra("isSetUserAgent", userAgentSet);
        AppLogger.methodEnd(TAG, "putExtraToWebViewIntent", this);
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        AppLogger.methodStartArgs(TAG, "restoreInstanceState", this, savedInstanceState);
        super.restoreInstanceState(savedInstanceState);

        String savedAuthRequest = savedInstanceState.getString("authRequest", null);
        try {
            authRequest = AuthorizationRequest.fromJsonString(savedAuthRequest);
        } catch (JSONException | NullPointerException e) {
            AppLogger.methodException(TAG, "restoreInstanceState", this, e);
            RpCookieAuthManager.getInstance(this).setErrorCode(-908);
            if (eventLogger != null) {
                eventLogger.setException(e);
                eventLogger.setMethodName("restoreInstanceState");
                eventLogger.setDetailedErrorCode(-908);
            }
            finishWithResult(-999);
        }

        // Runs even when restoring authRequest failed, after finishWithResult has already been
        // called.
        userAgentSet = savedInstanceState.getBoolean("IS_SET_USER_AGENT", false);

        AppLogger.methodEnd(TAG, "restoreInstanceState", this);
    }

    @Override
    public boolean onAuthOtpReceived(String authOtp) {
        AppLogger.methodStartArgs(TAG, "setAuthOtpParameter", this, authOtp);
        boolean result;

        try {
            JSONObject authRequestParams = authRequest.toJson();
            JSONObject additionalParameters = authRequestParams.getJSONObject("additionalParameters");
            String authOtpDecoded = URLDecoder.decode(authOtp, "UTF-8");
            // JSONObject.put returns the object it changed, so the updated map is put back under
            // the same key.
            authRequestParams.put("additionalParameters", additionalParameters.put("authotp", authOtpDecoded));
            authRequest = AuthorizationRequest.fromJson(authRequestParams);
            result = true;
        } catch (JSONException | UnsupportedEncodingException e) {
            AppLogger.methodException(TAG, "setAuthOtpParameter", this, e);
            if (eventLogger != null) {
                eventLogger.setException(e);
                eventLogger.setMethodName("setAuthOtpParameter");
            }
            result = false;
        }
        AppLogger.methodEnd(TAG, "setAuthOtpParameter", this);
        return result;
    }

    @Override
    public void populateConnectionEnd(Uri uri, EventSender eventSender) {
        AppLogger.methodStartArgs(TAG, "addConnectionEndParameter", uri, eventSender);
        // Hands the redirect URI and the QueryParams.params list to the connection-end event.
        eventSender.addQueryParams(uri, EventSender.QueryParams.params);
        AppLogger.methodEnd(TAG, "addConnectionEndParameter", this);
    }

    /**
     * IDアプリの結果によって処理を開始
     */
    @Override
    public void handleIdAppState(boolean isInstalled) {
        AppLogger.methodStartArgs(TAG, "startGetOtt", this, isInstalled);
        // IDアプリがインストールされていればワンタイムトークンを取得処理を実施する
        if (isInstalled) {
            prepareGetOneTimeToken();
        } else {
            // IDアプリがインストールされていない場合はパラメータによって処理が変わる
            // isPromptNoneがtrueの場合はアプリ内ブラウザでの認証処理を実施する
            if (getIsPromptNone()) {
                // プロンプトなしでの認証なのでアプリ内ブラウザでの認証画面を起動する
                startAuthenticationInAppBrowser();
            } else {
                // プロンプトありのログイン画面の場合はIDアプリの設定誘導をする
                induceIdSettings();
            }
        }
        AppLogger.methodEnd(TAG, "startGetOtt", this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLogger.methodStartArgs(TAG, "onSaveInstanceState", this, outState);
        // Saved as JSON under authRequest, the key restoreInstanceState reads; authRequest must be
        // non-null here.
        super.onSaveInstanceState(outState);
        // 認証リクエストを保存する
        outState.putString("authRequest", authRequest.toJsonString());
        outState.putBoolean("IS_SET_USER_AGENT", userAgentSet);
        AppLogger.methodEnd(TAG, "onSaveInstanceState", this);
    }

    @Override
    public void populateConnectionStart(EventSender eventSender) {
        AppLogger.methodStart(TAG, "addConnectionStartParameter", eventSender);
        // Delegates to authRequest, which receives both the sender and this activity's
        // eventLogger.
        authRequest.addConnectionParameters(eventSender, this.eventLogger);
        AppLogger.methodEnd(TAG, "addConnectionStartParameter", this);
    }

    @Override
    public boolean isAuthenticationRequired() {
        AppLogger.methodStart(TAG, "checkHasAuthOtp", this);
        boolean result = authRequest.additionalParameters.containsKey("authotp");
        AppLogger.methodEndResult(TAG, "checkHasAuthOtp", this, result);
        return result;
    }

    /**
     * 引数を受け取ってActivityの処理を開始する
     */
    public void onCreateByGetAuthCode(Intent intent, Bundle savedInstanceState) {
        AppLogger.methodStartArgs(TAG, "onCreateByGetAuthCode", this, intent, savedInstanceState);

        if (savedInstanceState == null) {
            // getSerializableExtra is given the expected class, and its result is cast to
            // BaseRequest.
            OcspSupportHelper.BaseRequest request =
                    (OcspSupportHelper.BaseRequest) BrowserUtils.getSerializableExtra(intent, "request", OcspSupportHelper.BaseRequest.class);
            // リクエスト(null含む)をセット
            RequestStore.setRequest(request);

            sendApiStart(null);

            // 認証キャッシュ用のUriをクリアしておく
            RpCookieAuthManager.cachedUri = null;

            // アセットローダーライブラリが使用可能が確認
            if (!BrowserUtils.isAssetLoaderSupported(this)) {
                AppLogger.methodErrorCode(TAG, "onCreateByGetAuthCode", -17000);
                // 認証処理を実施しない
                finishWithResult(-17000);
                AppLogger.methodEnd(TAG, "onCreateByGetAuthCode", this);
                return;
            }

            // アセットローダーライブラリに対応した認証アプリがインストールされているか確認
            if (BrowserUtils.isRedirectHandlerInstalled(this)) {
                AppLogger.methodErrorCode(TAG, "onCreateByGetAuthCode", -17001);
                // 認証処理を実施しない
                finishWithResult(-17001);
                AppLogger.methodEnd(TAG, "onCreateByGetAuthCode", this);
                return;
            }

            AppLogger.methodErrorCode(TAG, "onCreateByGetAuthCode", -999);
            RpCookieAuthManager.getInstance(this).setErrorCode(-902);
            if (eventLogger != null) {
                eventLogger.setErrorMessage("Request is null.");
                eventLogger.setMethodName("onCreateByGetAuthCode");
                eventLogger.setDetailedErrorCode(-902);
            }
            finishWithResult(-999);
            AppLogger.methodEnd(TAG, "onCreateByGetAuthCode", this);
            return;
        } else {
            // Recreation skips the request and event setup and rebuilds authRequest and
            // userAgentSet from the bundle.
            restoreInstanceState(savedInstanceState);
        }
        AppLogger.methodEnd(TAG, "onCreateByGetAuthCode", this);
    }

    /**
     * API開始のイベントを送信する
     */
    public final void sendApiStart(OcspSupportHelper.BaseRequest request) {
        // api_start送信
        AppLogger.methodStart(TAG, "sendApiStart", request);
        // Nothing is sent when onCreateAuth did not create an eventLogger; otherwise an API_START
        // sender built from it sends with this activity as context.
        if (eventLogger != null) {
            EventSender sender = new EventSender(eventLogger, EventSender.EventType.API_START);
            sender.send(this);
        }
        AppLogger.methodEnd(TAG, "sendApiStart", this);
    }
}
