/*
 * Runs one OpenID Connect authorization-code request in a browser and returns a numeric result to
 * the caller. onCreate either validates the Intent extras and builds the configuration and
 * AuthorizationRequest, or restores them from saved state. The first onResume checks the network
 * and starts AuthBrowserTask, whose callback launches a Custom Tab or AuthWebViewActivity. The
 * redirect comes back through createResponseIntent, and the next onResume passes the cached URI to
 * handleAuthResponse, which records the outcome in RpCookieAuthManager. finishWithResult delivers
 * the code as the "result" extra under RESULT_OK, so callers read the outcome from the extra.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import unnamed.BrowserUtils;
import unnamed.Logger;

/**
 * 認可リクエストを開始し、リダイレクトで受け取った認可レスポンスを処理して結果コードを返す Activity.
 */
public class AuthorizationActivity extends Activity {
    public static final String TAG = "AuthorizationActivity";

    /**
     * Brings the running authorization back to the front with the redirect it waits for; onResume
     * reads the URI from RpCookieAuthManager.cachedUri.
     */
    public static Intent createResponseIntent(Context context, Uri responseUri) {
        // The URI is also put on the Intent, but the result path reads only the static field.
        // CLEAR_TOP with SINGLE_TOP closes any activity above this one and hands the Intent to the
        // running instance through onNewIntent instead of creating a new one.
        RpCookieAuthManager.cachedUri = responseUri;
        Intent intent = new Intent(context, AuthorizationActivity.class);
        intent.setData(responseUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Set on the first onResume and saved in the Bundle; once true, later resumes are treated as
     * the return from the browser.
     */
    public boolean authStarted = false;
    /**
     * Built in onCreate or restored from JSON; handleAuthResponse compares its state with the
     * response state.
     */
    public AuthorizationRequest authRequest;
    /**
     * isWebView selects AuthWebViewActivity over a Custom Tab; hideWebViewActionBar is forwarded
     * to it as the hideActionBar extra.
     */
    public boolean isWebView = false;
    public boolean hideWebViewActionBar = false;

    /**
     * Holds the API_END event, created on a fresh start or restored from the Bundle, and sent by
     * finishWithResult.
     */
    public EventSender telemetry = null;

    /** True while the browser check runs: a resume meanwhile (Home and back) waits for the browser. */
    public boolean checkingBrowser = false;

    /**
     * Maps the redirect URI to a result code and records the outcome through updateAuthState: a
     * response with null on success, otherwise null with an AuthorizationException. Checks run in
     * order. A missing URI gives -1011; an error parameter gives that exception's code; a parse
     * failure gives -999 and stores -919 as the detailed error code; a state mismatch gives
     * STATE_MISMATCH's code; success gives 0.
     */
    public final int handleAuthResponse(Uri url) {
        AuthorizationResponse response;
        AuthorizationException ex;

        if (url == null) {
            ex = AuthorizationException.Errors.MISSING_RESPONSE;
            RpCookieAuthManager.getInstance(this)
                .updateAuthState(null, ex);
            return -1011;
        }

        logAuthResponse(url);

        // The error check runs before parsing, so an error redirect reports the server's error
        // instead of failing as unparseable.
        if (url.getQueryParameterNames()
               .contains("error")) {
            ex = AuthorizationException.fromUri(url);
            RpCookieAuthManager.getInstance(this)
                .updateAuthState(null, ex);
            return ex.code;
        }

        try {
            response = new AuthorizationResponse.Builder(authRequest)
                                .fromUri(url)
                                .build();
        } catch (RuntimeException e) {
            Logger.error(e, "Failed to extract auth response");
            ex = AuthorizationException.Errors.INVALID_RESPONSE;
            RpCookieAuthManager.getInstance(this)
                .updateAuthState(null, ex);
            RpCookieAuthManager.getInstance(this)
                .setErrorCode(-919);
            if (telemetry != null) {
                telemetry.setException(e);
                telemetry.setErrorPoint(BrowserUtils.getCurrentMethodName());
            }
            return -999;
        }

        // リクエストとレスポンスの state が一致しなければエラー
        if ((authRequest.state == null && response.state != null)
            || (authRequest.state != null && !authRequest.state.equals(response.state))) {
            // A null request state matches only a null response state; request state "abc" with a
            // null response state fails equals and ends here.
            ex = AuthorizationException.Errors.STATE_MISMATCH;
            RpCookieAuthManager.getInstance(this)
                .updateAuthState(null, ex);
            return ex.code;
        }

        RpCookieAuthManager.getInstance(this)
            .updateAuthState(response, null);
        return 0;
    }

    /**
     * Sends telemetry with the result as a parameter and clears cachedUri, so an old redirect is
     * not picked up by a later run. setResult always uses RESULT_OK, so callers must read the
     * "result" extra to tell success (0) from failure.
     */
    public final void finishWithResult(int result) {
        if (telemetry != null) {
            telemetry.putParam("result", String.valueOf(result));
            telemetry.send(this);
        }

        RpCookieAuthManager.cachedUri = null;
        Logger.debug("auth finished:" + result);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", result);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Callback from AuthBrowserTask; clearing checkingBrowser first lets the next onResume process
     * the redirect. A failed check gives -1006 and a failed launch gives -1013. On success the
     * Activity stays open and waits for the redirect.
     */
    public void onBrowserCheckResult(boolean isOk) {
        checkingBrowser = false;
        if (!isOk) {
            finishWithResult(-1006);
            return;
        }

        boolean started = launchAuthorization();
        if (!started) {
            finishWithResult(-1013);
            return;
        }
    }

    /**
     * Traces the raw URI, and sends a separate CONNECTION_END event with its query parameters only
     * when the URI is non-null and telemetry is active.
     */
    public final void logAuthResponse(Uri response) {
        Logger.traceArgument(TAG, BrowserUtils.getCurrentMethodName(), response);
        if (response != null && telemetry != null) {
            EventSender metrics = EventSender.create(EventSender.EventType.CONNECTION_END);
            metrics.addQueryParams(response, EventSender.QueryParams.params);
            metrics.send(this);
        }
        Logger.traceEnd(TAG, BrowserUtils.getCurrentMethodName(), this);
    }

    /**
     * Opens the request URI in a Custom Tab unless WebView was requested or Custom Tabs are
     * unusable, and otherwise falls back to AuthWebViewActivity. Returns false when neither can be
     * used or starting throws; in that case the exception is logged and attached to telemetry.
     */
    public final boolean launchAuthorization() {
        String url;

        try {
            boolean useCustomTab = !isWebView && BrowserUtils.isChromeCustomTabsUsable(this);
            if (useCustomTab) {
                CustomTabsIntent intent = new CustomTabsIntent.Builder().setShowTitle(true)
                                                                        .build();

                url = authRequest.toUri()
                                    .toString();
                intent.launchUrl(this, Uri.parse(url));

            } else if (BrowserUtils.isWebViewCreatable(this)) {
                Intent intent = new Intent(this, AuthWebViewActivity.class);
                intent.putExtra("requestUri", authRequest.toUri()
                                                            .toString());
                intent.putExtra("redirectUri", authRequest.redirectUri.toString());
                intent.putExtra("hideActionBar", hideWebViewActionBar);
                startActivity(intent);
            } else {
                return false;
            }
        } catch (Exception ex) {
            Logger.error(ex, "Failed to start activity");

            if (telemetry != null) {
                telemetry.setException(ex);
                telemetry.setErrorPoint(BrowserUtils.getCurrentMethodName());
            }

            return false;
        }

        return true;
    }

    /**
     * A null bundle means a fresh start, where the Intent is validated and the request is built;
     * otherwise state is restored from onSaveInstanceState. On a fresh start, failures finish
     * before any request exists: -17000 and -17001 from the BrowserUtils checks, -1015 below API
     * 23, -1 for a missing required extra, a bad option combination or a build error, and -1014
     * for a non-https endpoint.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Registered on each creation and removed in onDestroy.
        BrowserUtils.registerBackDisableCallback(this);

        if (bundle == null) {
            telemetry = EventSender.create(EventSender.EventType.API_END);

            // API 開始時の Intent を記録
            EventSender metrics = EventSender.create(EventSender.EventType.API_START);
            Intent intent = getIntent();
            metrics.addIntentExtras(intent);
            metrics.send(this);

            if (!BrowserUtils.isAssetLoaderSupported(this)) {
                Logger.traceResult(TAG, "onCreate", -17000);
                finishWithResult(-17000);
                Logger.traceEnd(TAG, "onCreate", this);
                return;
            }

            if (BrowserUtils.isRedirectHandlerInstalled(this)) {
                Logger.traceResult(TAG, "onCreate", -17001);
                finishWithResult(-17001);
                Logger.traceEnd(TAG, "onCreate", this);
                return;
            }

            if (Build.VERSION.SDK_INT < 23) {
                Logger.traceResult(TAG, "onCreate", -1015);
                finishWithResult(-1015);
                Logger.traceEnd(TAG, "onCreate", this);
                return;
            }

            String issuer = intent.getStringExtra("issuer");
            String client_id = intent.getStringExtra("clientId");
            String redirect_uri = intent.getStringExtra("redirectUri");
            String scope = intent.getStringExtra("scope");

            String auth_uri = intent.getStringExtra("authorizationEndpointUri");
            String token_uri = intent.getStringExtra("tokenEndpointUri");
            String userinfo_uri = intent.getStringExtra("userInfoEndpointUri");

            String prompt = intent.getStringExtra("prompt");
            String authif = intent.getStringExtra("authif");
            String idauth = intent.getStringExtra("idauth");
            String authsp = intent.getStringExtra("authsp");
            String authiden = intent.getStringExtra("authiden");
            String ui_locales = intent.getStringExtra("uiLocales");
            String authOtp = intent.getStringExtra("authOtp");

            int startOptions = intent.getIntExtra("startOptions", 0);
            if (TextUtils.isEmpty(issuer)
                || TextUtils.isEmpty(client_id)
                || TextUtils.isEmpty(redirect_uri)
                || TextUtils.isEmpty(scope)
                || TextUtils.isEmpty(auth_uri)
                || TextUtils.isEmpty(token_uri)
                || TextUtils.isEmpty(userinfo_uri)) {
                finishWithResult(-1);
                return;
            }
            // Only the issuer and the three endpoints must start with "https"; the redirect URI is
            // not checked.
            if (!issuer.startsWith("https")
                || !auth_uri.startsWith("https")
                || !token_uri.startsWith("https")
                || !userinfo_uri.startsWith("https")) {
                finishWithResult(-1014);
                return;
            }

            // startOptions: 1 = WebView 使用, 2 = アクションバー非表示, 4 = WebView 使用 (1 と同時指定は不可)
            boolean sec_disableCT = (startOptions & 1)
                                        != 0;
            // Example: startOptions 5 sets bits 1 and 4 and is rejected with -1, while 6 (bits 2
            // and 4) passes and selects WebView with the action bar hidden.
            if (sec_disableCT) {
                if ((startOptions & 4) != 0) {
                    finishWithResult(-1);
                    return;
                }
            }

            try {
                // The configuration is stored in RpCookieAuthManager before the request is built,
                // so it stays set even if building fails below.
                AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                    Uri.parse(auth_uri),
                    Uri.parse(token_uri),
                    Uri.parse(userinfo_uri),
                    issuer,
                    "",
                    2,
                    null);
                RpCookieAuthManager.getInstance(this)
                    .setConfiguration(config);

                AuthorizationRequest.Builder builder;
                builder = new AuthorizationRequest.Builder(config, client_id, "code", Uri.parse(redirect_uri))
                        .setScope(scope);

                if (!TextUtils.isEmpty(prompt)) {
                    builder.setPrompt(prompt);
                }
                // Optional extras become additional parameters only when non-empty, and the map is
                // attached only if it has at least one entry.
                Map<String, String> additionals = new HashMap<String, String>();
                if (!TextUtils.isEmpty(authif)) {
                    additionals.put("authif", authif);
                }
                if (!TextUtils.isEmpty(idauth)) {
                    additionals.put("idauth", idauth);
                }
                if (!TextUtils.isEmpty(authsp)) {
                    additionals.put("authsp", authsp);
                }
                if (!TextUtils.isEmpty(authiden)) {
                    additionals.put("authiden", authiden);
                }
                if (!TextUtils.isEmpty(ui_locales)) {
                    additionals.put("ui_locales", ui_locales);
                }
                if (!TextUtils.isEmpty(authOtp)) {
                    // AuthOtp arrives URL-encoded and is decoded here under a capitalized key; a
                    // decoding error is caught below and ends with -1.
                    additionals.put("AuthOtp", URLDecoder.decode(authOtp, "UTF-8"));
                }

                if (additionals.size() > 0) {
                    builder.setAdditionalParameters(additionals);
                }

                authRequest = builder.build();
            } catch (NullPointerException | IllegalArgumentException | UnsupportedEncodingException ex) {
                Logger.error(ex, "Failed to complete auth request");
                if (telemetry != null) {
                    telemetry.setException(ex);
                    telemetry.setErrorPoint(BrowserUtils.getCurrentMethodName());
                }
                finishWithResult(-1);
                return;
            }

            // Options are applied only after the request has been built successfully.
            if (sec_disableCT) {
                isWebView = true;
            }
            if ((startOptions & 2) != 0) {
                hideWebViewActionBar = true;
            }
            if ((startOptions & 4) != 0) {
                isWebView = true;
            }
        } else {
            // On restore, authStarted and the request come back from the Bundle, so a recreated
            // Activity keeps waiting for the redirect instead of starting a second authorization.
            // A missing or malformed request JSON ends with -999 and detailed code -908.
            telemetry = EventSender.fromBundle(bundle);
            authStarted = bundle.getBoolean("authStarted", false);
            String requestJson = bundle.getString("authRequest", null);
            try {
                authRequest = AuthorizationRequest.fromJson(requestJson);
            } catch (JSONException | NullPointerException ex) {
                Logger.error(ex, "Failed to deserialize auth request");
                RpCookieAuthManager.getInstance(this)
                    .setErrorCode(-908);
                if (telemetry != null) {
                    telemetry.setException(ex);
                    telemetry.setErrorPoint(BrowserUtils.getCurrentMethodName());
                }
                finishWithResult(-999);
                return;
            }
            isWebView = bundle.getBoolean("isWebView", false);
            hideWebViewActionBar = bundle.getBoolean("hideWebViewActionBar", false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        BrowserUtils.unregisterBackDisableCallback(this);
    }

    // 戻るキーは無効
    @Override
    public void onBackPressed() { }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current with the redirect Intent, although onResume reads the URI from
        // cachedUri.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks the start before launching, so the resume that follows the browser takes the later
        // branch.
        if (!authStarted) {
            authStarted = true;
            if (telemetry != null) {
                EventSender metrics = EventSender.create(EventSender.EventType.CONNECTION_START);
                authRequest.addConnectionParameters(metrics, null);
                metrics.send(this);
            }

            // ブラウザの利用可否を確認してから認可を開始する
            if (BrowserUtils.isNetworkConnected(this)) {
                // While this flag is set, resumes return early until onBrowserCheckResult clears
                // it; without a network the flow ends with -2.
                checkingBrowser = true;
                new AuthBrowserTask(
                    this,
                    authRequest.toUri()
                        .toString(),
                    this::onBrowserCheckResult);
            } else {
                finishWithResult(-2);
            }
            return;
        }

        if (checkingBrowser) {
            return;
        }

        // Any later resume ends the flow. With no cached redirect, for example after the user
        // leaves the browser without finishing, handleAuthResponse(null) yields -1011.
        Uri redirectUri = RpCookieAuthManager.cachedUri;

        if (redirectUri != null) {
            finishWithResult(handleAuthResponse(redirectUri));
        } else {
            finishWithResult(handleAuthResponse(null));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putBoolean("authStarted", authStarted);
        // Stored as JSON because the restore path in onCreate parses it with fromJson; these keys
        // must match the ones read there.
        bundle.putString("authRequest", authRequest.toJsonString());
        bundle.putBoolean("isWebView", isWebView);
        bundle.putBoolean("hideWebViewActionBar", hideWebViewActionBar);
        if (telemetry != null) {
            telemetry.writeToBundle(bundle);
        }
    }
}
