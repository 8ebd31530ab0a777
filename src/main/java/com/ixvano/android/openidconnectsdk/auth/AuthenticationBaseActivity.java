/*
 * Runs one sign-in attempt and ends it with an integer result code. It either gets a one-time
 * token from an external ID app through bound binder services, launches that app's authentication
 * activity, or falls back to an in-app browser (Custom Tabs or a WebView activity). Blocking
 * service calls run one at a time on the single-thread executor. Each call binds a service, waits
 * on bindLatch for the connection callback, makes one call and unbinds; checkService and
 * registerService also wait on resultLatch for their completion callback. Replies in oidcCallbacks
 * check the per-request sessionParam and pick the next step: the ID-setting dialog, the ID app or
 * the browser. Redirect URIs are sorted by extractResponseData, and finishWithResult sends the
 * closing event, sets the result Intent and finishes.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.CompoundButton;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppLogger;
import unnamed.BrowserUtils;
import unnamed.DialogFactory2;
import unnamed.DimOidcService;
import unnamed.DimServiceCallbacks;
import unnamed.DimServiceCustom;
import unnamed.OcspSupportHelper;
import unnamed.IdServiceInterface;
import unnamed.OidcCallbacks;
import com.ixvano.android.danimeapp.R;

/**
 * 認証機能を持つActivityに必要な機能の抽象クラス.
 */
public abstract class AuthenticationBaseActivity extends Activity {

    private static final String TAG = "AuthenticationBaseActivity";

    /**
     * A new random UUID is created for each OIDC request. The callbacks compare the value the
     * service echoes back with this one and treat a mismatch as a reply to some other request. It
     * is saved and restored with instance state so it survives recreation.
     */
    public String sessionParam;
    /**
     * Sent to the ID app by checkService, registerService and startGetOneTimeTokenApi. When it is
     * empty, handleAuthenticationState skips the ID-app state query and goes straight to the
     * browser.
     */
    public String serviceKey;
    /**
     * While this dialog is showing, handleAuthenticationState returns without acting and
     * createIdSettingDialog will not build a second one. The dialog's buttons carry the flow
     * forward.
     */
    public AlertDialog idSettingDialog;
    /**
     * Fetched at most once per instance, lazily, in handleAuthenticationState. Code 0 with a
     * non-zero subCode or retryCount hands control to handleIdAppState.
     */
    public OcspSupportHelper.RpCookieInfo idAppStatus;
    /**
     * Proxy set by idAppConnection on connect and cleared on disconnect or unbind; checkService
     * reads it after bindLatch opens.
     */
    public IdServiceInterface idAppService;
    /**
     * Proxy set by idAppCustomConnection; registerService reads it once bindLatch opens and treats
     * null as failure (-1).
     */
    public DimServiceCustom idAppCustomService;
    /**
     * Proxy for the OIDC interface, set by appConnection; null means not connected, which the
     * blocking callers turn into -1.
     */
    public DimOidcService appService;
    /**
     * Recreated with count 1 before every bind and counted down by the matching connection
     * callback on connect or disconnect, which releases the waiting worker thread. All three
     * service connections share it, so the blocking methods are synchronized on the activity to
     * keep their binds from overlapping.
     */
    public CountDownLatch bindLatch;
    /**
     * Recreated after each bind in checkService and registerService. It is released by the
     * completion callback or by a disconnect of that connection. It stays null until the first
     * such request, hence the null checks in the disconnect handlers.
     */
    public CountDownLatch resultLatch;
    /**
     * Holds the subCode from the last check or register reply. Each request resets it to -1 first,
     * so a release caused by a disconnect, with no reply, leaves -1.
     */
    public int resultCode;
    /**
     * These three flags record whether bindService succeeded for each connection, so the unbind
     * methods unbind only what was bound and a repeated unbind does nothing.
     */
    private boolean appServiceBound;
    private boolean idAppServiceBound;
    private boolean idAppCustomServiceBound;

    /**
     * Runs background tasks one after another.
     */
    public ExecutorService executor;

    /**
     * Mirrors the dialog checkbox. It is sent as 1 or 0 with prepareSetHasIdInduction and saved
     * across recreation so a re-shown dialog starts with the same tick.
     */
    public boolean doNotAskAgain;
    /**
     * True after the positive button of the checkbox dialog. onCompleteSetHasIdInduction goes on
     * to the ID app only when it is set.
     */
    public boolean isSettingsId;
    /**
     * Set when a dialog is shown and cleared by any button. induceIdSettings uses it to show the
     * checkbox dialog again directly instead of asking the service whether to prompt, for example
     * after the activity was recreated.
     */
    public boolean isDisplayingIdInduction;
    /**
     * Once set, a later handleAuthenticationState does not start a new attempt; it only finishes a
     * browser attempt or waits.
     */
    public boolean authStarted = false;
    /**
     * Set by onActivityResult when the ID app returns a result other than -1011 or -999. The next
     * handleAuthenticationState clears it and starts the browser even though authStarted is
     * already true.
     */
    public boolean requireAuthentication = false;
    /**
     * When true, startInAppBrowser skips Custom Tabs and uses the WebView activity if one can be
     * created.
     */
    public boolean isWebView = false;
    public boolean hideActionBar = false;
    /**
     * When null, every event report is skipped. Otherwise it builds one event per step, keeps
     * exception details, and is itself sent as the final event in finishWithResult.
     */
    public EventSender eventLogger = null;
    /**
     * Set only after Custom Tabs or the WebView activity has launched. On return,
     * handleAuthenticationState then finishes using RpCookieAuthManager.cachedUri as the browser
     * response.
     */
    public boolean startedInAppBrowser = false;
    /**
     * Set only by setIsPromptNone("none") or by restored state; nothing in this class sets it back
     * to false.
     */
    public boolean promptNone = false;
    /**
     * Set when the Custom Tabs service connects; while non-null, bindCustomTabService does not
     * bind again.
     */
    public CustomTabsClient customTabsClient = null;
    /**
     * Written by the connect worker thread and polled by launchCustomTab on another thread. It
     * stays null when session creation failed.
     */
    public CustomTabsSession customTabsSession = null;
    /**
     * Result of the Custom Tabs bind; unbindCustomTabService unbinds only when this is true.
     */
    public boolean customTabsBound = false;

    /**
     * Bound only on API 31 and above (see bindCustomTabService). On connect it warms up the
     * browser and opens the session that launchCustomTab waits for. On disconnect it clears both
     * so the next start binds again.
     */
    public final CustomTabsServiceConnection customTabsConnection = new CustomTabsServiceConnection() {
        /**
         *  @param name The component name of the Custom Tabs service that has just been connected.
         *  @param client CustomTabsClient usable by the app.
         */
        private void connectCustomTabs(ComponentName name, CustomTabsClient client) {
            AppLogger.logEntryArgs(TAG, "CustomTabsServiceConnection.onCustomTabsServiceConnected", null,
                    name, client);
            try {
                // Runs on a one-off worker thread, so warmup, session creation and the prefetch
                // hint do not hold up the main thread.
                customTabsClient = client;
                customTabsClient.warmup(0L);

                // newSession can return null. launchCustomTab then waits out its full timeout and
                // builds the intent without a session.
                CustomTabsSession tabsSession = customTabsClient.newSession(new CustomTabsCallback());

                if (tabsSession != null) {
                    AppLogger.logInfo(TAG, "CustomTabsServiceConnection.onCustomTabsServiceConnected",
                            "CustomTabsSession is not null");
                    // Hints the request URI so the browser can start loading it before the tab
                    // opens. The session is published only after the hint, so launchCustomTab
                    // never sees a session whose hint has not been sent.
                    tabsSession.mayLaunchUrl(getRequestUri(), null, null);
                    customTabsSession = tabsSession;
                } else {
                    AppLogger.logInfo(TAG, "CustomTabsServiceConnection.onCustomTabsServiceConnected",
                            "CustomTabsSession is null");
                }

            } catch (Exception e) {
                AppLogger.logError(TAG, "CustomTabsServiceConnection.onCustomTabsServiceConnected", null, e);
            }
            AppLogger.logExit(TAG, "CustomTabsServiceConnection.onCustomTabsServiceConnected", null);
        }

        @Override
        public void onCustomTabsServiceConnected(final ComponentName name, final CustomTabsClient client) {
            // Service connection callbacks arrive on the main thread, so the connect work moves to
            // a fresh single-thread executor. Calling shutdown right away still runs the queued
            // task and then lets that thread end.
            ExecutorService connectExecutor = Executors.newSingleThreadExecutor();
            connectExecutor.execute(() -> connectCustomTabs(name, client));
            connectExecutor.shutdown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLogger.logEntryArgs(TAG, "CustomTabsServiceConnection.onServiceDisconnected", null, name);
            // Clearing the client re-enables bindCustomTabService, which binds only while the
            // client is null.
            customTabsClient = null;
            customTabsSession = null;
            AppLogger.logExit(TAG, "CustomTabsServiceConnection.onServiceDisconnected", null);
        }
    };

    /**
     * IDアプリへのサービス接続
     */
    public final ServiceConnection idAppConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder iBinder) {
            AppLogger.logEntryArgs(TAG, "mIdAppServiceConnection.onServiceConnected", this, className, iBinder);
            // Wraps the binder as the ID app proxy and opens bindLatch for checkService.
            idAppService = IdServiceInterface.Stub.asInterface(iBinder);
            bindLatch.countDown();
            AppLogger.logExit(TAG, "mIdAppServiceConnection.onServiceConnected", this);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            AppLogger.logEntryArgs(TAG, "mIdAppServiceConnection.onServiceDisconnected", this, componentName);
            // A disconnect releases both waits. A blocked checkService then continues with a null
            // proxy, or with resultCode still -1, instead of waiting for a reply that will not
            // come.
            idAppService = null;
            bindLatch.countDown();
            if (resultLatch != null) {
                resultLatch.countDown();
            }
            AppLogger.logExit(TAG, "mIdAppServiceConnection.onServiceDisconnected", this);
        }
    };

    /**
     * IDアプリへのサービス接続 ※カスタム
     */
    public final ServiceConnection idAppCustomConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder iBinder) {
            AppLogger.logEntryArgs(TAG, "mIdAppServiceCustomConnection.onServiceConnected", this, className, iBinder);
            // Same pattern as idAppConnection, but for the custom interface used by
            // registerService.
            idAppCustomService = DimServiceCustom.Stub.asInterface(iBinder);
            bindLatch.countDown();
            AppLogger.logExit(TAG, "mIdAppServiceCustomConnection.onServiceConnected", this);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            AppLogger.logEntryArgs(TAG, "mIdAppServiceCustomConnection.onServiceDisconnected", this, componentName);
            // Releases registerService on a disconnect; with the proxy null, a request still being
            // set up is skipped with -1.
            idAppCustomService = null;
            bindLatch.countDown();
            if (resultLatch != null) {
                resultLatch.countDown();
            }
            AppLogger.logExit(TAG, "mIdAppServiceCustomConnection.onServiceDisconnected", this);
        }
    };

    /**
     * Completion callbacks for the check and register calls. Only those two replies are used: each
     * sends a DAC_END event, stores its subCode in resultCode and opens resultLatch for the
     * waiting worker. The other replies are ignored.
     */
    public final DimServiceCallbacks.Stub serviceCallback = new DimServiceCallbacks.Stub() {

        @Override
        public void onCompleteAuthCode(int code, int subCode, String authCode, boolean one, boolean two, boolean three) {
            // does nothing
        }

        @Override
        public void onCompleteCheckService(final int code, final int subCode,
                                           final String appVersion, final String protocolVersion) {
            AppLogger.logEntryArgs(TAG, "mServiceCallback.onCompleteCheckService", this, code, subCode, appVersion, protocolVersion);
            if (eventLogger != null) {
                EventSender event = eventLogger.createCheckServiceEvent(EventSender.EventType.DAC_END);
                event.putParam("result", String.valueOf(subCode));
                event.putParam("appVersion", appVersion);
                event.putParam("protocolVersion", protocolVersion);
                event.send(getApplicationContext());
            }
            // The subCode, not code, becomes the request result. checkService returns it, and
            // runAuthCheck compares it with 1, -12 and -10.
            resultCode = subCode;
            resultLatch.countDown();
            AppLogger.logExit(TAG, "mServiceCallback.onCompleteCheckService", this);
        }

        @Override
        public void onCompleteGetRpCookie(int code, int subCode, String transId, String cookie, String udid) {
            // does nothing
        }

        @Override
        public void onCompleteSetDacAuth(int code, int subCode, String otp, String transId, String url) {
            // does nothing
        }

        @Override
        public void onCompleteExecute(int code, int subCode, String serviceKey, String otp, String transId) {
            // does nothing
        }

        @Override
        public void onCompleteRegistService(final int code, final int subCode) {
            AppLogger.logEntryArgs(TAG, "mServiceCallback.onCompleteRegistService", this, code, subCode);
            if (eventLogger != null) {
                EventSender event = eventLogger.createRegistServiceEvent(EventSender.EventType.DAC_END);
                event.putParam("result", String.valueOf(subCode));
                event.send(getApplicationContext());
            }
            // registerService returns this subCode, and runAuthCheck treats 0 or 2 as a usable
            // registration.
            resultCode = subCode;
            resultLatch.countDown();
            AppLogger.logExit(TAG, "mServiceCallback.onCompleteRegistService", this);
        }
    };

    /**
     * Connection for the OIDC interface used by getOneTimeTokenOidc, setHasIdInduction and
     * updateExecutionIdInduction.
     */
    public final ServiceConnection appConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder iBinder) {
            // IDアプリとの接続が確立した

            AppLogger.logEntryArgs(TAG, "mAppConnection.onServiceConnected", this, className, iBinder);
            appService = DimOidcService.Stub.asInterface(iBinder);
            bindLatch.countDown();
            AppLogger.logExit(TAG, "mAppConnection.onServiceConnected", this);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // IDアプリとの接続が外部切断された。

            AppLogger.logEntryArgs(TAG, "mAppConnection.onServiceDisconnected", this, componentName);
            // Releases only bindLatch, because the OIDC calls do not wait on resultLatch; their
            // outcomes arrive later through oidcCallbacks.
            appService = null;
            bindLatch.countDown();
            AppLogger.logExit(TAG, "mAppConnection.onServiceDisconnected", this);
        }
    };

    /**
     * Asynchronous replies to the OIDC calls, delivered on a binder thread. The three replies that
     * are handled each send a DAC_END event, then choose the next step, and go to the browser when
     * the echoed sessionParam differs or the code is non-zero.
     */
    public final OidcCallbacks oidcCallbacks = new OidcCallbacks.Stub() {

        @Override
        public void onCompleteLogout(final int code, final int result, final String sessionParam) {
            // not implemented yet
        }

        @Override
        public void onCompleteSetHasIdInduction(final int code, final String sessionParam) {
            AppLogger.logEntryArgs(TAG, "mIDimServiceAppOidcCallbacks.onCompleteSetHasIdInductionOIDC", this, code, sessionParam);
            EventSender eventLogger = AuthenticationBaseActivity.this.eventLogger;
            if (eventLogger != null) {
                EventSender event = eventLogger.createSetHasIdInductionEvent(EventSender.EventType.DAC_END);
                event.putParam("result", String.valueOf(code));
                event.send(getApplicationContext());
            }
            // Goes to the ID app only when the reply matches this session, code is 0 and the user
            // pressed the positive button (isSettingsId). A negative choice or any failure leads
            // to the browser.
            if (AuthenticationBaseActivity.this.sessionParam.equals(sessionParam)
                    && code == 0 && isSettingsId) {
                prepareIdApp();
            } else {
                startAuthenticationInAppBrowser();
            }
            AppLogger.logExit(TAG, "mIDimServiceAppOidcCallbacks.onCompleteSetHasIdInductionOIDC", this);
        }

        @Override
        public void onCompleteUpdateExecutionIdInduction(final int code, final int needExecute, final String sessionParam) {
            AppLogger.logEntryArgs(TAG, "mIDimServiceAppOidcCallbacks.onCompleteUpdateExecutionIdInductionOIDC", this, code, needExecute, sessionParam);
            EventSender eventLogger = AuthenticationBaseActivity.this.eventLogger;
            if (eventLogger != null) {
                EventSender event = eventLogger.createUpdateExecutionIdInductionEvent(EventSender.EventType.DAC_END);
                event.putParam("result", String.valueOf(code));
                event.putParam("resultCode", String.valueOf(needExecute));
                event.send(getApplicationContext());
            }
            // needExecute equal to EXECUTE (0) means the prompt should be shown, using the variant
            // with the do-not-ask-again checkbox. DO_NOT_EXECUTE (1), DEFAULT_VALUE (-1) or any
            // other value lead to the browser.
            if (AuthenticationBaseActivity.this.sessionParam.equals(sessionParam)
                    && code == 0
                    && needExecute == ExecutionMode.EXECUTE.getValue()) {
                showIdSettingConfirmDialog(true);
            } else {
                startAuthenticationInAppBrowser();
            }
            AppLogger.logExit(TAG, "mIDimServiceAppOidcCallbacks.onCompleteUpdateExecutionIdInductionOIDC", this);
        }

        @Override
        public void onCompleteGetOneTimeTokenOIDC(final int code, final String oneTimeToken, final String sessionParam) {
            AppLogger.logEntryArgs(TAG, "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC", this, code, oneTimeToken, sessionParam);
            EventSender eventLogger = AuthenticationBaseActivity.this.eventLogger;
            if (eventLogger != null) {
                EventSender event = eventLogger.createOneTimeTokenEvent(EventSender.EventType.DAC_END);
                event.putParam("result", String.valueOf(code));
                event.send(getApplicationContext());
            }
            int codeRet = code;
            String retOneTimeToken = oneTimeToken;
            // A reply for another session is rewritten to code -8003 with an empty token, so it
            // goes down the browser path rather than being used.
            if (!AuthenticationBaseActivity.this.sessionParam.equals(sessionParam)) {
                AppLogger.logInfo(TAG, "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC"
                        , "sessionParam no match");
                codeRet = -8003;
                retOneTimeToken = "";
            }
            // -8008 is the only code that returns early, diverting to induceIdSettings. Every
            // other path ends at startAuthenticationInAppBrowser below, after onAuthOtpReceived
            // when code is 0 and the token is non-empty.
            if (codeRet == 0 && !TextUtils.isEmpty(retOneTimeToken)) {
                onAuthOtpReceived(retOneTimeToken);
            } else if (codeRet == -8008) {
                induceIdSettings();
                return;
            }
            startAuthenticationInAppBrowser();
            AppLogger.logExit(TAG, "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC", this);
        }

        @Override
        public void onCompleteRequestOidcToken(final int code, final String oidcToken, final String sessionParam) {
            // not implemented yet
        }

        @Override
        public void onCompleteCheckAppRegistration(final int code, final int result, final String sessionParam) {
            // not implemented yet
        }
    };

    /**
     * Returns the Uri used to detect response to the authentication request.
     * @return the Uri of redirect
     */
    public abstract Uri getRedirectUri();

    /**
     * Returns the Uri of the authentication request.
     * @return the authentication request URI
     */
    public abstract Uri getRequestUri();

    /**
     * Returns the result code used when the authentication was canceled.
     * @return cancel result code
     */
    public int handleAuthCancel() {
        AppLogger.logEntry(TAG, "handleAuthCancelResponse", this);
        AppLogger.logExitResult(TAG, "handleAuthCancelResponse", this, -1011);
        // -1011 is the cancel code. onActivityResult treats it as final and finishes instead of
        // asking for a browser restart.
        return -1011;
    }

    /**
     * Returns the error code carried by the error response.
     *
     * @param uri redirect Uri
     * @return the error code
     */
    public int handleAuthErrorResponse(final Uri uri) {
        AppLogger.logEntry(TAG, "handleAuthErrorResponse", this);
        // Builds an AuthorizationException from the redirect's OAuth error parameters; the caller
        // gets only its code field.
        final AuthorizationException exception = AuthorizationException.fromOAuthRedirect(uri);
        AppLogger.logExitResult(TAG, "handleAuthErrorResponse", this, exception.code);
        return exception.code;
    }

    /**
     * Handles a redirect response that carries neither an otp nor an error.
     *
     * @param uri redirect uri
     * @return the result code
     */
    public abstract int handleUnknownResponse(final Uri uri);

    /**
     * Decides how to start the authentication from the current state.
     */
    public void handleAuthenticationState() {
        AppLogger.logEntry(TAG, "handleAuthenticationState", this);
        // Evaluated before the dialog check, so the subclass hook runs on every call, including
        // calls that return early.
        boolean authenticationRequired = isAuthenticationRequired();
        if (idSettingDialog != null && idSettingDialog.isShowing()) {
            AppLogger.logExit(TAG, "handleAuthenticationState", this);
            return;
        }
        boolean started = authStarted;
        // Already started and no restart was asked for, so this is a return from the browser or
        // the ID app. A browser attempt is finished here with the response URI cached by
        // RpCookieAuthManager. An ID-app attempt is left to onActivityResult.
        if (started && !requireAuthentication) {
            if (startedInAppBrowser) {
                finishWithResult(extractResponseData(RpCookieAuthManager.cachedUri, false));
            }
            AppLogger.logExit(TAG, "handleAuthenticationState", this);
            return;
        }
        // Used up here, so one restart request leads to one browser start.
        requireAuthentication = false;
        // First start with a service key and no forced authentication consults the ID app state
        // once. Examples: code 0, subCode 0, retryCount 0 falls through to the browser; code 0,
        // subCode 3 calls handleIdAppState(false); code 0, subCode 0, retryCount 2 calls
        // handleIdAppState(true); any non-zero code goes to the browser.
        if (!started && !TextUtils.isEmpty(serviceKey) && !authenticationRequired) {
            authStarted = true;
            if (idAppStatus == null) {
                idAppStatus = RpCookieAuthManager.getInstance(this).getStateIdSettingConfirm(eventLogger);
            }
            if (idAppStatus.code == 0) {
                int status = idAppStatus.subCode;
                if (status != 0 || idAppStatus.retryCount != 0) {
                    handleIdAppState(status == 0);
                    AppLogger.logExit(TAG, "handleAuthenticationState", this);
                    return;
                }
            }
        }
        startAuthenticationInAppBrowser();
        AppLogger.logExit(TAG, "handleAuthenticationState", this);
    }

    /**
     * Uses the numeric id_error parameter as the result code. A missing or non-numeric value makes
     * parseInt throw; detail code -911 is then recorded with the manager and the logger, and -999
     * is returned, which onActivityResult treats as final. Example: id_error=12 returns 12, and
     * id_error=x returns -999.
     */
    public int handleDacErrorResponse(final Uri uri) {
        AppLogger.logEntry(TAG, "handleDacErrorResponse", this);
        String idError = uri.getQueryParameter("id_error");

        int code;
        try {
            code = Integer.parseInt(idError);
        } catch (final NumberFormatException numberFormatException) {
            // Error parsing expected error message to int
            AppLogger.logError(TAG, "handleDacErrorResponse", this, numberFormatException);
            RpCookieAuthManager.getInstance(this).setErrorCode(-911);

            if (eventLogger != null) {
                eventLogger.setException(numberFormatException);
                eventLogger.setMethodName("handleDacErrorResponse");
                eventLogger.setDetailedErrorCode(-911);
            }
            code = -999;
        }

        AppLogger.logExitResult(TAG, "handleDacErrorResponse", this, code);
        return code;
    }

    /**
     * Takes the AuthOtp parameter, URL-encodes it as UTF-8 and passes it to onAuthOtpReceived.
     * extractResponseData calls this only when the parameter is present and non-empty. The method
     * returns 1 on both paths, which onActivityResult counts as neither cancel nor -999.
     */
    public int handleDacSuccessResponse(final Uri uri) {
        AppLogger.logEntry(TAG, "handleDacSuccessResponse", this);
        final String otp;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // reached in practice.
            otp = URLEncoder.encode(uri.getQueryParameter("AuthOtp"), "UTF-8");
        } catch (final UnsupportedEncodingException unsupportedEncodingException) {
            AppLogger.logError(TAG, "handleDacSuccessResponse", this, unsupportedEncodingException);

            if (eventLogger != null) {
                eventLogger.setException(unsupportedEncodingException);
                eventLogger.setMethodName("handleDacSuccessResponse");
            }
            AppLogger.logExitResult(TAG, "handleDacSuccessResponse", this, 1);
            return 1;
        }
        onAuthOtpReceived(otp);
        AppLogger.logExitResult(TAG, "handleDacSuccessResponse", this, 1);
        return 1;
    }

    /**
     * Leads the user to set up an ID in the ID app, or falls back to the in-app browser.
     */
    public void induceIdSettings() {
        AppLogger.logEntry(TAG, "induceIdSettings", this);
        // Three outcomes. If both install checks report INSTALLED, the checkbox dialog is shown
        // again when one was on screen; otherwise the service is asked whether to prompt. If only
        // the first check reports INSTALLED, the plain dialog is shown. If the first does not, the
        // browser starts.
        IdManagerInstallChecker.InstallState installed = IdManagerInstallChecker.InstallState.INSTALLED;
        if (IdManagerInstallChecker.checkRpCookieIdSetting(getApplicationContext()) == installed) {
            if (IdManagerInstallChecker.getInstallStateWithDontAskAgain(getApplicationContext()) == installed) {
                if (isDisplayingIdInduction) {
                    showIdSettingConfirmDialog(true);
                } else {
                    prepareUpdateExecutionIdInduction();
                }
            } else {
                showIdSettingConfirmDialog(false);
            }
        } else {
            startAuthenticationInAppBrowser();
        }
        AppLogger.logExit(TAG, "induceIdSettings", this);
    }

    /**
     * Worker-thread body for prepareGetOneTimeToken. The ID-app token path is taken when the check
     * returned 1 or -12, or when registration returned 0 or 2. An accepted token request ends here
     * because its outcome arrives in onCompleteGetOneTimeTokenOIDC. Example: check -10 then
     * register 2 leads to the token request; check -1 after a failed bind leads to the browser.
     */
    private void runAuthCheck() {
        AppLogger.logEntry(TAG, "Runnable.run", this);

        // -1 marks registration as not attempted, and it never equals the accepted codes 0 or 2.
        int registerServiceResult = -1;
        int checkServiceResult = checkService();
        // Registration is attempted only when the check reports -10.
        if (checkServiceResult == -10) {
            registerServiceResult = registerService();
        }

        if (checkServiceResult == 1
                || checkServiceResult == -12
                || registerServiceResult == 0
                || registerServiceResult == 2) {
            if (getOneTimeTokenOidc() == 0) {
                AppLogger.logExit(TAG, "Runnable.run", this);
                return;
            }
        }

        startAuthenticationInAppBrowser();
        AppLogger.logExit(TAG, "Runnable.run", this);
    }

    /**
     * Same check and register gate as runAuthCheck, but on success it launches the ID app's
     * authentication activity, and the result comes back in onActivityResult. If the launch
     * throws, the browser starts.
     */
    private void runIdAppCheck() {
        AppLogger.logEntry(TAG, "Runnable.run", this);

        int registerServiceResult = -1;
        int checkServiceResult = checkService();
        if (checkServiceResult == -10) {
            registerServiceResult = registerService();
        }

        if (checkServiceResult == 1
                || checkServiceResult == -12
                || registerServiceResult == 0
                || registerServiceResult == 2) {
            if (startIdApp()) {
                AppLogger.logExit(TAG, "Runnable.run", this);
                return;
            }
        }

        startAuthenticationInAppBrowser();
        AppLogger.logExit(TAG, "Runnable.run", this);
    }

    /**
     * Sends the user's dialog choice. On 0 the flow continues in onCompleteSetHasIdInduction; any
     * other value means the request was not accepted, so the browser starts here.
     */
    private void runSetHasIdInduction(int isDoInduction) {
        AppLogger.logEntry(TAG, "Runnable.run", this);
        int setHasIdInductionResult = setHasIdInduction(isDoInduction, sessionParam, oidcCallbacks);
        if (setHasIdInductionResult != 0) {
            startAuthenticationInAppBrowser();
        }
        AppLogger.logExit(TAG, "Runnable.run", this);
    }

    /**
     * Asks the service whether to show the ID-setting prompt. On 0 the answer continues in
     * onCompleteUpdateExecutionIdInduction; otherwise the browser starts here.
     */
    private void runUpdateExecutionIdInduction() {
        AppLogger.logEntry(TAG, "Runnable.run", this);

        int updateExecutionResult = updateExecutionIdInduction(sessionParam, oidcCallbacks);
        if (updateExecutionResult != 0) {
            startAuthenticationInAppBrowser();
        }
        AppLogger.logExit(TAG, "Runnable.run", this);
    }

    /**
     * Runs on the main thread, posted by showIdSettingConfirmDialog. It builds a dialog only when
     * none is showing and the activity is not finishing. With isNewDialog, the variant has a
     * checkbox and its buttons report the choice to the service. Without it, the plain variant's
     * buttons open the ID app or the browser. Any exception while building or showing falls back
     * to the browser.
     */
    private void createIdSettingDialog(boolean isNewDialog) {
        AppLogger.logEntry(TAG, "Runnable.run", this);
        try {
            if ((idSettingDialog == null || !idSettingDialog.isShowing()) && !isFinishing()) {
                if (isNewDialog) {
                    idSettingDialog = DialogFactory2.createConfirmDialogWithCheckBox(
                            this,
                            R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_title,
                            R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_message,
                            R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_positive,
                            R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_negative,
                            R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_checkbox,
                            doNotAskAgain,
                            this::onSettingsPositiveClick,
                            this::onSettingsNegativeClick,
                            this::onDoNotAskAgainChanged);
                } else {
                    idSettingDialog = DialogFactory2.createDialog(
                            this,
                            R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_title,
                            R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_message,
                            R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_positive,
                            R.string.com_ixvano_android_openidconnectsdk_auth_alert_daccount_id_setting_inducion_negative,
                            this::onIdSettingsConfirmClick,
                            this::onIdSettingsDeclineClick);
                }
                // isDisplayingIdInduction is set only after show() returns, so a failed show
                // leaves it false.
                idSettingDialog.show();
                isDisplayingIdInduction = true;
                AppLogger.logExit(TAG, "Runnable.run", this);
            }
        } catch (Exception exception) {
            if (eventLogger != null) {
                eventLogger.setException(exception);
                eventLogger.setMethodName("showIdSettingConfirmDialog");
            }
            startAuthenticationInAppBrowser();
        }
    }

    /**
     * Positive choice. isSettingsId becomes true so the reply goes on to the ID app, and the
     * checkbox state is sent as 1 or 0.
     */
    private void onSettingsPositiveClick(DialogInterface dialog, int which) {
        AppLogger.logEntryArgs(TAG, "OnClickListener.onClick", this, dialog, which);
        isDisplayingIdInduction = false;
        prepareSetHasIdInduction(true, doNotAskAgain ? 1 : 0);
        AppLogger.logExit(TAG, "OnClickListener.onClick", this);
    }

    /**
     * Negative choice. isSettingsId becomes false, so the reply leads to the browser whatever its
     * code.
     */
    private void onSettingsNegativeClick(DialogInterface dialog, int which) {
        AppLogger.logEntryArgs(TAG, "OnClickListener.onClick", this, dialog, which);
        isDisplayingIdInduction = false;
        prepareSetHasIdInduction(false, doNotAskAgain ? 1 : 0);
        AppLogger.logExit(TAG, "OnClickListener.onClick", this);
    }

    /**
     * Kept in a field so it survives recreation and is read when a button is pressed.
     */
    private void onDoNotAskAgainChanged(CompoundButton buttonView, boolean isChecked) {
        doNotAskAgain = isChecked;
    }

    /**
     * Plain-dialog confirm: runs the check and register steps and then launches the ID app.
     */
    private void onIdSettingsConfirmClick(DialogInterface dialog, int which) {
        AppLogger.logEntryArgs(TAG, "OnClickListener.onClick", this, dialog, which);
        isDisplayingIdInduction = false;
        prepareIdApp();
        AppLogger.logExit(TAG, "OnClickListener.onClick", this);
    }

    /**
     * Plain-dialog decline goes straight to the browser.
     */
    private void onIdSettingsDeclineClick(DialogInterface dialog, int which) {
        AppLogger.logEntryArgs(TAG, "OnClickListener.onClick", this, dialog, which);
        isDisplayingIdInduction = false;
        startAuthenticationInAppBrowser();
        AppLogger.logExit(TAG, "OnClickListener.onClick", this);
    }

    /**
     * Runs on a thread started by startInAppBrowser, so the sleep loop does not block the UI. On
     * API 31 and above it polls for the session from customTabsConnection every 50 ms, up to 120
     * polls, or about 6000 ms. It then builds the intent with whatever session exists, which may
     * be none.
     */
    private void launchCustomTab(Uri requestUri) {
        try {
            final CustomTabsIntent.Builder builder;
            if ((Build.VERSION.SDK_INT >= 31)) {
                if (customTabsSession == null) {
                    AppLogger.logInfo(TAG, "startInAppBrowser", "mCustomTabsSession is null");
                    for (int waitMiliSecond = 0; waitMiliSecond < 6000; waitMiliSecond += 50) {
                        try {
                            Thread.sleep(50L);
                        } catch (final InterruptedException interruptedException) {
                            // do nothing
                        }
                        if (customTabsSession != null) {
                            AppLogger.logInfo(TAG, "startInAppBrowser"
                                    , "mCustomTabsSession is ready:" + waitMiliSecond);
                            break;
                        }
                    }
                }
                if (customTabsSession == null) {
                    AppLogger.logInfo(TAG, "startInAppBrowser", "mCustomTabsSession timeout");
                }

                builder = new CustomTabsIntent.Builder(customTabsSession);
                // Integer.MAX_VALUE asks for the largest initial height and width the browser
                // allows, and ACTIVITY_HEIGHT_FIXED stops the user from resizing the height.
                builder.setInitialActivityHeightPx(Integer.MAX_VALUE, CustomTabsIntent.ACTIVITY_HEIGHT_FIXED)
                        .setInitialActivityWidthPx(Integer.MAX_VALUE);

            } else {
                builder = new CustomTabsIntent.Builder();
            }
            final CustomTabsIntent customTabsIntent = builder.setShowTitle(true).build();

            // Pinned to the same single package that bindCustomTabService binds to, so the session
            // and the launched tab come from one browser.
            customTabsIntent.intent.setPackage("com.android.chrome");
            customTabsIntent.launchUrl(this, requestUri);
            // Set only after launchUrl returned without throwing.
            startedInAppBrowser = true;
            AppLogger.logInfo(TAG, "startInAppBrowser", "Start Chrome Custom Tabs");

        } catch (final Exception exception) {
            AppLogger.logError(TAG, "startInAppBrowser", this, exception);
            if (eventLogger != null) {
                eventLogger.setException(exception);
                eventLogger.setMethodName("startInAppBrowser");
            }
            AppLogger.logInfo(TAG, "startInAppBrowser", -1013);
            // Any exception while building or launching ends the flow with -1013, the code
            // onCompleteCheckRevokedSsl uses when no browser could be started.
            finishWithResult(-1013);
        }
    }

    /**
     * Called when the SSL revocation check has completed.
     * true: no revoked certificate found, false: revoked or check failed
     * @param notRevoked whether the certificate passed the check
     */
    public void onCompleteCheckRevokedSsl(boolean notRevoked) {
        AppLogger.logEntryArgs(TAG, "onCompleteCheckRevokedSsl", this, notRevoked);
        // Completion callback for AuthBrowserTask. A failed check finishes with -1006. A pass
        // starts Custom Tabs or the WebView, and -1013 follows when neither could be started.
        if (!notRevoked) {
            AppLogger.logInfo(TAG, "onCompleteCheckRevokedSsl", -1006);
            finishWithResult(-1006);
            AppLogger.logExit(TAG, "onCompleteCheckRevokedSsl", this);
            return;
        }
        if (!startInAppBrowser()) {
            AppLogger.logInfo(TAG, "onCompleteCheckRevokedSsl", -1013);
            finishWithResult(-1013);
        }
        AppLogger.logExit(TAG, "onCompleteCheckRevokedSsl", this);
    }

    /**
     * Called when onCreate is triggered.
     * @param savedInstanceState saved state of the instance
     */
    public abstract void onCreateAuth(Bundle savedInstanceState);

    /**
     * Called from onResume.
     */
    public abstract void onResumeAuth();

    /**
     * Issues a request to obtain an otp from the IDアプリ App.
     */
    public void prepareGetOneTimeToken() {
        AppLogger.logEntry(TAG, "prepareGetOneTimeToken", this);

        // Each request gets a new session value, so replies that carry an older value are rejected
        // by the callbacks.
        sessionParam = UUID.randomUUID().toString();

        // Queued on the single-thread executor so the blocking bind and latch waits stay off the
        // main thread and run one after another.
        executor.execute(() -> runAuthCheck());
        AppLogger.logExit(TAG, "prepareGetOneTimeToken", this);
    }

    public void prepareIdApp() {
        AppLogger.logEntry(TAG, "prepareIdApp", this);

        // Keeps the current sessionParam; the check, register and launch steps do not compare it.
        executor.execute(() -> runIdAppCheck());
        AppLogger.logExit(TAG, "prepareIdApp", this);
    }

    public void prepareSetHasIdInduction(boolean isSettings, final int isDoInduction) {
        AppLogger.logEntryArgs(TAG, "prepareSetHasIdInduction", this, isSettings, isDoInduction);

        // Both fields are set before the task is queued, because onCompleteSetHasIdInduction reads
        // them when the reply arrives.
        sessionParam = UUID.randomUUID().toString();
        isSettingsId = isSettings;

        executor.execute(() -> runSetHasIdInduction(isDoInduction));
        AppLogger.logExit(TAG, "prepareSetHasIdInduction", this);
    }

    public void prepareUpdateExecutionIdInduction() {
        AppLogger.logEntry(TAG, "prepareUpdateExecutionIdInduction", this);

        // A new session value for this prompt query; onCompleteUpdateExecutionIdInduction compares
        // the echoed value with it.
        sessionParam = UUID.randomUUID().toString();

        executor.execute(() -> runUpdateExecutionIdInduction());
        AppLogger.logExit(TAG, "prepareUpdateExecutionIdInduction", this);
    }

    /**
     * Adds the request data to the intent that starts the ID app.
     * @param intent intent starting the ID app
     */
    public abstract void configureIdAppIntent(final Intent intent);

    /**
     * Passes both URIs as strings, plus the action-bar flag, under the keys requestUri,
     * redirectUri and hideActionBar. getRequestUri and getRedirectUri must return non-null values
     * here, because toString is called on them.
     */
    public void putExtraToWebViewIntent(Intent intent) {
        AppLogger.logEntry(TAG, "putExtraToWebViewIntent", this);

        final Uri requestUri = getRequestUri();
        final Uri redirectUri = getRedirectUri();
        intent.putExtra("requestUri", requestUri.toString());
        intent.putExtra("redirectUri", redirectUri.toString());
        intent.putExtra("hideActionBar", hideActionBar);

        AppLogger.logExitResult(TAG, "putExtraToWebViewIntent", this, intent);
    }

    /**
     * Blocking; in this class it is called only from executor tasks. It binds the custom service,
     * waits for the connection, and calls execute with the service key and this package's receiver
     * class name in all four receiver slots. It then waits for onCompleteRegistService and returns
     * its subCode. A bind failure, null proxy or non-zero call result returns -1. The finally
     * block unbinds on every path, including the early returns.
     */
    public synchronized int registerService() {
        AppLogger.logEntry(TAG, "registerService", this);
        // Reset first, so a release caused by a disconnect rather than a reply returns -1.
        resultCode = -1;
        try {
            bindLatch = new CountDownLatch(1);
            if (!bindIdAppServiceCustom()) {
                AppLogger.logExitResult(TAG, "registerService", this, -1);
                return -1;
            }
            // Blocks until idAppCustomConnection counts down. After a disconnect the proxy is null
            // and the call below is skipped with -1.
            bindLatch.await();
            // Created before the call so the completion callback releases this request's latch,
            // not one left from an earlier request.
            resultLatch = new CountDownLatch(1);

            String receiverClassName = DocomoIdEventReceiver.class.getName();
            final DimServiceCustom custom = idAppCustomService;
            int result = custom == null ? -1 : custom.execute(0, serviceKey, receiverClassName, receiverClassName, receiverClassName, receiverClassName, serviceCallback);
            if (result != 0) {
                AppLogger.logExitResult(TAG, "registerService", this, -1);
                return -1;
            }
            if (eventLogger != null) {
                EventSender event = eventLogger.createRegistServiceEvent(EventSender.EventType.DAC_START);
                event.putParam("serviceKey", serviceKey);
                event.send(this);
            }
            // There is no time limit on this wait. The thread stays until onCompleteRegistService
            // counts down or the service disconnects.
            resultLatch.await();
            AppLogger.logExitResult(TAG, "registerService", this, resultCode);
            return resultCode;
        } catch (InterruptedException | RemoteException exception) {
            AppLogger.logError(TAG, "registerService", this, exception);
            if (eventLogger != null) {
                eventLogger.setException(exception);
                eventLogger.setMethodName("registerService");
            }
        } finally {
            unbindIdAppServiceCustom();
        }
        AppLogger.logExitResult(TAG, "registerService", this, resultCode);
        return resultCode;
    }

    /**
     * Restores activity state.
     * @param bundle saved state of the instance
     */
    public void restoreInstanceState(final Bundle bundle) {
        // Keys must match onSaveInstanceState. When a key is missing, the defaults give a fresh
        // state: not started, no session, no service key. The bundle itself must not be null.
        AppLogger.logEntryArgs(TAG, "restoreInstanceState", this, bundle);
        authStarted = bundle.getBoolean("authStarted", false);
        serviceKey = bundle.getString("SERVICE_KEY", null);
        sessionParam = bundle.getString("sessionParam", null);
        requireAuthentication = bundle.getBoolean("requireAuthentication", false);
        doNotAskAgain = bundle.getBoolean("IS_CHECKED_DONOTASKAGAIN", false);
        isSettingsId = bundle.getBoolean("IS_SETTINGS_ID", false);
        isDisplayingIdInduction = bundle.getBoolean("IS_DISPLAYING_ID_INDUCTION", false);
        isWebView = bundle.getBoolean("IS_WEB_VIEW", false);
        hideActionBar = bundle.getBoolean("HIDE_WEB_VIEW_ACTION_BAR", false);
        startedInAppBrowser = bundle.getBoolean("IS_STARTED_IN_APP_BROWSER", false);
        promptNone = bundle.getBoolean("IS_PROMPT_NONE", false);
        // The event logger is rebuilt from the same bundle it was written to in
        // onSaveInstanceState.
        eventLogger = EventSender.fromBundle(bundle);
        AppLogger.logExit(TAG, "restoreInstanceState", this);
    }

    public final void sendConnectionEnd(Uri responseUri) {
        AppLogger.logEntry(TAG, "sendConnectionEnd", responseUri);
        // Skipped when either the URI or the logger is null. Subclasses add fields through
        // populateConnectionEnd before the logger's optional params are copied in.
        if (responseUri != null && eventLogger != null) {
            EventSender event = new EventSender(eventLogger, EventSender.EventType.CONNECTION_END);
            populateConnectionEnd(responseUri, event);
            event.addOptionalParams(eventLogger);
            event.send(this);
        }
        AppLogger.logExit(TAG, "sendConnectionEnd", this);
    }

    /**
     * Sends an OIDC Auth -> DAC end event by extracting the given Uri.
     * @param uri response uri
     */
    public final void sendOidcAuthDacEnd(Uri uri) {
        AppLogger.logEntry(TAG, "sendOidcAuthDacEnd", uri);
        if (uri != null && eventLogger != null) {
            // Copies only the query parameters listed in QUERY_KEYS from the response into the
            // event.
            EventSender event = eventLogger.createOidcAuthEvent(EventSender.EventType.DAC_END);
            event.addQueryParams(uri, EventSender.ParamKeys.QUERY_KEYS);
            event.send(this);
        }
        AppLogger.logExit(TAG, "sendOidcAuthDacEnd", this);
    }

    /**
     * Handles the otp from DAC or the ID app.
     * @param otp One time password.
     * @return whether the otp was handled
     */
    public abstract boolean onAuthOtpReceived(final String otp);

    public void setAuthResultToIntent(final Intent serviceIntent, int resultCode) {
        AppLogger.logEntryArgs(TAG, "setAuthResultToIntent", this, resultCode);
        // The activity result is always RESULT_OK. The SDK outcome travels in the "result" extra,
        // so callers must read that extra, not the activity result code.
        serviceIntent.putExtra("result", resultCode);
        setResult(Activity.RESULT_OK, serviceIntent);
        AppLogger.logExitResult(TAG, "setAuthResultToIntent", this, serviceIntent);
    }

    /**
     * Blocking. It binds the OIDC service, waits for the connection and sends requestOidcToken
     * with the induction flag and session. It returns 0 only when the call was accepted, with the
     * outcome arriving later through oidcCallbacks. A bind failure, null proxy, non-zero reply or
     * exception gives -1. The service is unbound in finally on every path.
     */
    public synchronized int setHasIdInduction(int isDoInduction, String sessionParam, OidcCallbacks oidcCallbacks) {
        AppLogger.logEntryArgs(TAG, "setHasIdInduction", this, isDoInduction, sessionParam, oidcCallbacks);
        int result = -1;
        try {
            bindLatch = new CountDownLatch(1);
            if (bindAppServiceApp()) {
                bindLatch.await();
                final DimOidcService service = appService;
                int callResult = service == null ? -1 : service.requestOidcToken(isDoInduction, sessionParam, oidcCallbacks);
                if (callResult == 0) {
                    if (eventLogger != null) {
                        EventSender event = eventLogger.createSetHasIdInductionEvent(EventSender.EventType.DAC_START);
                        event.putParam("isDoInduction", String.valueOf(isDoInduction));
                        event.send(this);
                    }
                    result = callResult;
                }
            }
        } catch (InterruptedException | RemoteException exception) {
            AppLogger.logError(TAG, "setHasIdInduction", this, exception);
            if (eventLogger != null) {
                eventLogger.setException(exception);
                eventLogger.setMethodName("setHasIdInduction");
            }
        } finally {
            unbindAppServiceApp();
        }
        AppLogger.logExitResult(TAG, "setHasIdInduction", this, result);
        return result;
    }

    /**
     * @param prompt prompt value.
     */
    public void setIsPromptNone(String prompt) {
        AppLogger.logEntryArgs(TAG, "setIsPromptNone", this, prompt);
        // Writing the literal first avoids a null check. Any other value, including null, leaves
        // the flag unchanged.
        if ("none".equals(prompt)) {
            promptNone = true;
        }
        AppLogger.logExit(TAG, "setIsPromptNone", this);
    }

    public void showIdSettingConfirmDialog(boolean isNewDialog) {
        AppLogger.logEntryArgs(TAG, "showIdSettingConfirmDialog", this, isNewDialog);
        // Callable from any thread, including binder callback threads, because the dialog is built
        // in a task posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> createIdSettingDialog(isNewDialog));
        AppLogger.logExit(TAG, "showIdSettingConfirmDialog", this);
    }

    public void startAuthenticationInAppBrowser() {
        AppLogger.logEntry(TAG, "startAuthenticationInAppBrowser", this);
        // Set before any checks, so a resume while they run does not start a second attempt.
        authStarted = true;
        EventSender connectionStartEvent = null;
        if (eventLogger != null) {
            connectionStartEvent = new EventSender(eventLogger, EventSender.EventType.CONNECTION_START);
        }
        final String authenticationURL = getRequestUri().toString();
        AppLogger.logInfo(TAG, "startAuthenticationInAppBrowser", "URL = " + authenticationURL);
        if (connectionStartEvent != null) {
            // Subclasses add fields to the connection-start event through populateConnectionStart
            // before it is sent.
            populateConnectionStart(connectionStartEvent);
            connectionStartEvent.send(this);
        }
        // With a network connection, it binds Custom Tabs early so a session can be ready by the
        // time launchCustomTab needs it. It then creates AuthBrowserTask for the request URL with
        // onCompleteCheckRevokedSsl as its callback. Without a connection it finishes with -2.
        if (BrowserUtils.isNetworkConnected(this)) {
            bindCustomTabService(this);
            new AuthBrowserTask(this, authenticationURL, this::onCompleteCheckRevokedSsl);
        } else {
            AppLogger.logInfo(TAG, "startAuthenticationInAppBrowser", -2);
            finishWithResult(-2);
        }
        AppLogger.logExit(TAG, "startAuthenticationInAppBrowser", this);
    }

    /**
     * getOneTimeTokenAPIの実行.
     * ID Appから OneTime Tokenを取得する.
     * @return code
     */
    public synchronized int startGetOneTimeTokenApi() throws RemoteException {
        AppLogger.logEntry(TAG, "startGetOneTimeTokenApi", this);
        // appService must already be bound and non-null; getOneTimeTokenOidc checks this before
        // calling. A 0 result means the request was accepted and the token arrives later through
        // oidcCallbacks.
        int result = appService.requestAuthCode(serviceKey, sessionParam, oidcCallbacks);
        if (result == 0) {
            if (eventLogger != null) {
                EventSender event = eventLogger.createOneTimeTokenEvent(EventSender.EventType.DAC_START);
                event.putParam("serviceKey", serviceKey);
                event.send(this);
            }
        }
        AppLogger.logExitResult(TAG, "startGetOneTimeTokenApi", this, result);
        return result;
    }

    public void populateConnectionEnd(Uri responseUri, EventSender event) {
        // ConnectionEndイベントに対して追加でログ出力する場合、このメソッドをoverrideして対応すること
    }

    /**
     * Handles the state reported by the ID app before the authentication starts.
     * @param rpCookieFlag whether the primary state of the ID app is zero
     */
    public abstract void handleIdAppState(boolean rpCookieFlag);

    /**
     * Triggered upon completion of an ongoing authorization request.
     * @param requestCode Request code as initially provided to <code>startActivityForResult</code>.
     * @param resultCode  Result code provided by the activity at which the IDアプリ or web
     *                    interface was opened
     * @param intent      Intent accompanying resultCode, or null if absent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppLogger.logEntryArgs(TAG, "onActivityResult", this, requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 1 is the one startIdApp uses.
        if (requestCode == 1) {
            int result;
            if (resultCode == RESULT_OK) {
                // Authentication finished with response Uri, process result data
                final Uri resultUri = intent.getData();
                // Example: a redirect with AuthOtp=xyz returns 1, which is neither -1011 nor -999.
                // The activity then sets requireAuthentication and waits for the next resume
                // instead of finishing. A redirect with id_error=x returns -999 and finishes right
                // away.
                result = extractResponseData(resultUri, true);
                if (result != -1011 && result != -999) {
                    requireAuthentication = true;
                    AppLogger.logExit(TAG, "onActivityResult", this);
                    return;
                }
            } else {
                // otherwise, cancel the authentication
                result = extractResponseData(null, true);
            }
            // Fall through here is a cancelation or an error, finish with the given result
            finishWithResult(result);
        }
        AppLogger.logExit(TAG, "onActivityResult", this);
    }

    /**
     * Triggers upon the back key pressed.
     */
    @Override
    public void onBackPressed() { /* do nothing except preventing back key action */ }

    /**
     * Prepares and initializes the state of the Activity.
     *
     * @param savedInstanceState In case the activity was previously terminated, the previous saved
     *                           state of the instance, otherwise null.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AppLogger.logEntryArgs(TAG, "onCreate", this, savedInstanceState);
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy; onBackPressed is also empty, so the back
        // key does not leave the flow.
        BrowserUtils.registerBackDisableCallback(this);

        // Created before onCreateAuth so that any prepare call made from the subclass hook has an
        // executor to queue on.
        executor = Executors.newSingleThreadExecutor();
        onCreateAuth(savedInstanceState);
        AppLogger.logExit(TAG, "onCreate", this);
    }

    /**
     * Called when onDestroy is triggered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        BrowserUtils.unregisterBackDisableCallback(this);

        // Only the Custom Tabs connection is unbound here. After shutdown an already queued task
        // still runs, but the executor accepts no new tasks, so a later prepare call would throw
        // RejectedExecutionException.
        unbindCustomTabService();
        executor.shutdown();
    }

    /**
     * Handles and processes the redirect from the IDアプリ or WebView, or finish on backpress or
     * errors which cannot be handled otherwise.
     *
     * @param intent The intent indicating the completion of the authentication request
     */
    @Override
    public void onNewIntent(final Intent intent) {
        AppLogger.logEntryArgs(TAG, "onNewIntent", this, intent);
        super.onNewIntent(intent);

        // An incoming intent with a "request" extra ends the current flow: detail code -905 is
        // recorded and the result is -999. Any other intent replaces getIntent(), so later reads
        // see the redirect.
        if (intent.hasExtra("request")) {
            AppLogger.logInfo(TAG, "onNewIntent", -999);
            RpCookieAuthManager.getInstance(this).setErrorCode(-905);
            finishWithResult(-999);
        } else {
            setIntent(intent);
        }
        AppLogger.logExit(TAG, "onNewIntent", this);
    }

    /**
     * Upon resuming activity, sets or triggers the state for state management.
     */
    @Override
    public void onResume() {
        AppLogger.logEntry(TAG, "onResume", this);
        super.onResume();
        // The subclass decides here whether to call handleAuthenticationState or another step.
        onResumeAuth();
        AppLogger.logExit(TAG, "onResume", this);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        AppLogger.logEntryArgs(TAG, "onSaveInstanceState", this, savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
        // Each key written here has a matching read in restoreInstanceState, so new state needs
        // both a write and a read.
        savedInstanceState.putBoolean("authStarted", authStarted);
        savedInstanceState.putBoolean("requireAuthentication", requireAuthentication);
        savedInstanceState.putString("sessionParam", sessionParam);
        savedInstanceState.putString("SERVICE_KEY", serviceKey);
        savedInstanceState.putBoolean("IS_CHECKED_DONOTASKAGAIN", doNotAskAgain);
        savedInstanceState.putBoolean("IS_SETTINGS_ID", isSettingsId);
        savedInstanceState.putBoolean("IS_DISPLAYING_ID_INDUCTION", isDisplayingIdInduction);
        savedInstanceState.putBoolean("IS_WEB_VIEW", isWebView);
        savedInstanceState.putBoolean("HIDE_WEB_VIEW_ACTION_BAR", hideActionBar);
        savedInstanceState.putBoolean("IS_STARTED_IN_APP_BROWSER", startedInAppBrowser);
        savedInstanceState.putBoolean("IS_PROMPT_NONE", promptNone);
        // The logger writes its own state into the same bundle; EventSender.fromBundle reads it
        // back.
        if (eventLogger != null) eventLogger.writeToBundle(savedInstanceState);
        AppLogger.logExit(TAG, "onSaveInstanceState", this);
    }

    public void populateConnectionStart(EventSender connectionStartEvent) {
        // ConnectionStartイベントに対して追加でログ出力する場合、このメソッドをoverrideして対応すること
    }

    /**
     * Adds the subclass's request extras and launches the ID app's authentication activity for
     * result with request code 1; the result returns in onActivityResult. It returns false on any
     * exception, so the runIdAppCheck caller falls back to the browser.
     */
    public final boolean startIdApp() {
        AppLogger.logEntry(TAG, "startIdApp", this);
        boolean result = true;
        try {
            // Prepare to launch IDアプリ's authentication activity
            final Intent intent = new Intent();
            intent.setClassName("com.ixvano.android.idmanager",
                    "com.ixvano.android.idmanager.activity.OIDCAuthActivity");
            intent.setAction(Intent.ACTION_VIEW);
            configureIdAppIntent(intent);

            if (eventLogger != null) {
                EventSender event = eventLogger.createOidcAuthEvent(EventSender.EventType.DAC_START);
                event.addIntentExtras(intent);
                event.send(this);
            }

            startActivityForResult(intent, 1);
            // Set only after startActivityForResult returned without throwing.
            authStarted = true;

        } catch (final Exception exception) {
            AppLogger.logError(TAG, "startIdApp", this, exception);
            if (eventLogger != null) {
                eventLogger.setException(exception);
                eventLogger.setMethodName("startIdApp");
            }
            result = false;
        }
        AppLogger.logEntryArgs(TAG, "startIdApp", this, result);
        return result;
    }

    /**
     * The action chooses the OIDC interface of the ID app's service. It returns true only when
     * bindService accepted the request; the caller then waits on bindLatch for appConnection. A
     * SecurityException or a false return leaves the bound flag clear, so no unbind is attempted.
     */
    public boolean bindAppServiceApp() {
        AppLogger.logEntry(TAG, "bindAppServiceApp", this);
        final Intent intent = new Intent();
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        intent.setAction("DimServiceAppOIDCService");
        try {
            // Binds through the application context, so the binding is not tied to this activity,
            // and unbinding must use the same context, as unbindAppServiceApp does.
            final boolean bindServiceResult = getApplicationContext().bindService(intent, appConnection, Context.BIND_AUTO_CREATE);
            if (bindServiceResult) {
                appServiceBound = true;
                AppLogger.logExitResult(TAG, "bindAppServiceApp", this, Boolean.TRUE);
                return true;
            }
        } catch (final SecurityException securityException) {
            AppLogger.logError(TAG, "bindAppServiceApp", this, securityException);
            if (eventLogger != null) {
                eventLogger.setException(securityException);
                eventLogger.setMethodName("bindAppServiceApp");
            }
        }
        AppLogger.logExitResult(TAG, "bindAppServiceApp", this, Boolean.FALSE);
        return false;
    }

    /**
     * Returns true once a launch has begun. It uses Custom Tabs unless isWebView is set or the
     * library reports them unusable, otherwise the WebView activity if one can be created. It
     * returns false when neither applies or an exception occurs, and onCompleteCheckRevokedSsl
     * then finishes with -1013.
     */
    public final boolean startInAppBrowser() {
        AppLogger.logEntry(TAG, "startInAppBrowser", this);

        boolean startResult = false;
        try {
            if (!isWebView && BrowserUtils.isChromeCustomTabsUsable(this)) {
                // Set screen background color to white
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                // Launch Chrome Custom Tabs for authentication in background
                Uri requestUri = getRequestUri();
                // The launch runs on its own thread because launchCustomTab may sleep for up to
                // about 6 s waiting for a session. true is returned before the tab opens, and a
                // failed launch is reported by launchCustomTab itself.
                ExecutorService launchExecutor = Executors.newSingleThreadExecutor();
                launchExecutor.execute(() -> {
                    launchCustomTab(requestUri);
                });
                launchExecutor.shutdown();
                startResult = true;
            } else if (BrowserUtils.isWebViewCreatable(this)) {
                // Prepare to launch WebView activity
                final Intent intent = new Intent(this, AuthWebViewActivity.class);

                putExtraToWebViewIntent(intent);

                startActivity(intent);
                // Set right away, because startActivity returning means the WebView activity was
                // started.
                startedInAppBrowser = true;
                startResult = true;
            }
        } catch (final Exception exception) {
            AppLogger.logError(TAG, "startInAppBrowser", this, exception);
            if (eventLogger != null) {
                eventLogger.setException(exception);
                eventLogger.setMethodName("startInAppBrowser");
            }
        }

        AppLogger.logExitResult(TAG, "startInAppBrowser", this, startResult);
        return startResult;
    }

    /**
     * CustomTabService接続開始
     */
    public final void bindCustomTabService(Context context) {
        AppLogger.logEntryArgs(TAG, "bindCustomTabService", this, context);
        // Binds only on API 31 and above and only when not already connected. getPackageName,
        // given one candidate, returns it only if that package supports Custom Tabs, and the bind
        // proceeds only for that exact package.
        if ((Build.VERSION.SDK_INT >= 31) && (customTabsClient == null)) {
            String packageName = CustomTabsClient.getPackageName(context, Arrays.asList(
                            "com.android.chrome"
                    )
            );
            if ("com.android.chrome".equals(packageName)) {
                AppLogger.logInfo(TAG, "bindCustomTabService", "Binding to custom tabs service.");
                customTabsBound = CustomTabsClient.bindCustomTabsService(context, packageName, customTabsConnection);
            }
        }
        AppLogger.logExit(TAG, "bindCustomTabService", this);
    }

    public void unbindAppServiceApp() {
        AppLogger.logEntry(TAG, "unbindAppServiceApp", this);

        // Clearing the flag makes a repeated call a no-op.
        if (appServiceBound) {
            getApplicationContext().unbindService(appConnection);
            appServiceBound = false;
            // Clearing the proxy lets later null checks see that no service is connected.
            appService = null;
        }
        AppLogger.logExit(TAG, "unbindAppServiceApp", this);
    }

    /**
     * ID App Interfaceサービス接続開始
     */
    public final boolean bindIdAppService() {
        // No action is set, so this binds the service's default interface, while bindAppServiceApp
        // and bindIdAppServiceCustom choose an interface by action.
        AppLogger.logEntry(TAG, "bindIdAppService", this);
        final Intent intent = new Intent();
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        try {
            final boolean bindServiceResult = getApplicationContext().bindService(intent, idAppConnection, Context.BIND_AUTO_CREATE);
            if (bindServiceResult) {
                idAppServiceBound = true;
                AppLogger.logExitResult(TAG, "bindIdAppService", this, Boolean.TRUE);
                return true;
            }
        } catch (final SecurityException securityException) {
            AppLogger.logError(TAG, "bindIdAppService", this, securityException);
            if (eventLogger != null) {
                eventLogger.setException(securityException);
                eventLogger.setMethodName("bindIdAppService");
            }
        }
        AppLogger.logExitResult(TAG, "bindIdAppService", this, Boolean.FALSE);
        return false;
    }

    /**
     * CustomTabService接続終了
     */
    public final void unbindCustomTabService() {
        AppLogger.logEntry(TAG, "unbindCustomTabService", this);
        if (customTabsBound) {
            AppLogger.logInfo(TAG, "unbindCustomTabService", "Unbinding from custom tabs service.");
            // Uses the activity context, which matches the context startAuthenticationInAppBrowser
            // passes to bindCustomTabService.
            unbindService(customTabsConnection);
            customTabsBound = false;
        }
        AppLogger.logExit(TAG, "unbindCustomTabService", this);
    }

    /**
     * ID App Interfaceサービス（カスタム）接続開始
     */
    public final boolean bindIdAppServiceCustom() {
        AppLogger.logEntry(TAG, "bindIdAppServiceCustom", this);
        final Intent intent = new Intent();
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        // This action chooses the custom interface that registerService calls execute on.
        intent.setAction("DimServiceAppServiceCustom");
        try {
            final boolean bindServiceResult = getApplicationContext().bindService(intent, idAppCustomConnection, Context.BIND_AUTO_CREATE);
            if (bindServiceResult) {
                idAppCustomServiceBound = true;
                AppLogger.logExitResult(TAG, "bindIdAppServiceCustom", this, Boolean.TRUE);
                return true;
            }
        } catch (final SecurityException securityException) {
            AppLogger.logError(TAG, "bindIdAppServiceCustom", this, securityException);
            if (eventLogger != null) {
                eventLogger.setException(securityException);
                eventLogger.setMethodName("bindIdAppServiceCustom");
            }
        }
        AppLogger.logExitResult(TAG, "bindIdAppServiceCustom", this, Boolean.FALSE);
        return false;
    }

    /**
     * ID App Interfaceサービス接続終了
     */
    public final void unbindIdAppService() {
        AppLogger.logEntry(TAG, "unbindIdAppService", this);
        // Guarded by the bound flag, so a repeated call or a call after a failed bind does
        // nothing.
        if (idAppServiceBound) {
            getApplicationContext().unbindService(idAppConnection);
            idAppServiceBound = false;
            idAppService = null;
        }
        AppLogger.logExit(TAG, "unbindIdAppService", this);
    }

    /**
     * Checks whether the authentication process is required.
     * @return true if requiring authentication
     */
    public abstract boolean isAuthenticationRequired();

    /**
     * ID App Interfaceサービス（カスタム）接続終了
     */
    public final void unbindIdAppServiceCustom() {
        AppLogger.logEntry(TAG, "unbindIdAppServiceCustom", this);
        // Guarded by the bound flag; runs from registerService's finally block on every path.
        if (idAppCustomServiceBound) {
            getApplicationContext().unbindService(idAppCustomConnection);
            idAppCustomServiceBound = false;
            idAppCustomService = null;
        }
        AppLogger.logExit(TAG, "unbindIdAppServiceCustom", this);
    }

    /**
     * ID Appとの接続確認.
     * @return code
     */
    public synchronized int checkService() {
        // Blocking counterpart of registerService for the check call. It returns the subCode from
        // onCompleteCheckService, or -1 when the bind, the proxy or the call fails. runAuthCheck
        // treats 1 and -12 as usable and -10 as needing registration.
        AppLogger.logEntry(TAG, "checkService", this);
        resultCode = -1;
        try {
            bindLatch = new CountDownLatch(1);
            if (!bindIdAppService()) {
                AppLogger.logExitResult(TAG, "checkService", this, -1);
                return -1;
            }
            bindLatch.await();
            // Created before the call, as in registerService, so the callback opens this request's
            // latch.
            resultLatch = new CountDownLatch(1);
            final IdServiceInterface service = idAppService;
            int result = service == null ? -1 : service.checkService(0, serviceKey, serviceCallback);
            if (result != 0) {
                AppLogger.logExitResult(TAG, "checkService", this, -1);
                return -1;
            }
            if (eventLogger != null) {
                EventSender event = eventLogger.createCheckServiceEvent(EventSender.EventType.DAC_START);
                event.putParam("serviceKey", serviceKey);
                event.send(this);
            }
            resultLatch.await();
            AppLogger.logExitResult(TAG, "checkService", this, resultCode);
            return resultCode;
        } catch (InterruptedException | RemoteException exception) {
            AppLogger.logError(TAG, "checkService", this, exception);
            if (eventLogger != null) {
                eventLogger.setException(exception);
                eventLogger.setMethodName("checkService");
            }
        } finally {
            // Unbinds on every path, including the early -1 returns.
            unbindIdAppService();
        }
        AppLogger.logExitResult(TAG, "checkService", this, resultCode);
        return resultCode;
    }

    /**
     * Asks the service, through checkAppRegistration, whether to show the ID-setting prompt. It
     * returns 0 when the call was accepted, with the answer arriving through oidcCallbacks. A bind
     * failure, null proxy, non-zero reply or exception gives -1. The service is unbound in
     * finally.
     */
    public synchronized int updateExecutionIdInduction(String sessionParam, OidcCallbacks oidcCallbacks) {
        AppLogger.logEntryArgs(TAG, "updateExecutionIdInduction", this, sessionParam, oidcCallbacks);
        int result = -1;
        try {
            bindLatch = new CountDownLatch(1);
            if (bindAppServiceApp()) {
                bindLatch.await();
                final DimOidcService service = appService;
                int callResult = service == null ? -1 : service.checkAppRegistration(sessionParam, oidcCallbacks);
                if (callResult == 0) {
                    if (eventLogger != null) {
                        eventLogger.createUpdateExecutionIdInductionEvent(EventSender.EventType.DAC_START).send(this);
                    }
                    result = callResult;
                }
            }
        } catch (InterruptedException | RemoteException exception) {
            AppLogger.logError(TAG, "updateExecutionIdInduction", this, exception);
            if (eventLogger != null) {
                eventLogger.setException(exception);
                eventLogger.setMethodName("updateExecutionIdInduction");
            }
        } finally {
            unbindAppServiceApp();
        }
        AppLogger.logExitResult(TAG, "updateExecutionIdInduction", this, result);
        return result;
    }

    /**
     * Extracts relevant response data from the redirect Uri, and determines whether the response
     * was successful.
     *
     * @param uri           The redirect Uri, or null to indicate cancellation
     * @param isFromIdApp   Indicates whether the Uri was returned from the ID App,
     *                      which determines the category of events which will be sent.
     * @return  the result code
     */
    public int extractResponseData(Uri uri, boolean isFromIdApp) {
        AppLogger.logEntryArgs(TAG, "extractResponseData", this, uri, isFromIdApp);

        int result;
        // A null URI is the cancel signal from onActivityResult and always yields
        // handleAuthCancel's code.
        if (uri == null) {
            // null means cancel
            result = handleAuthCancel();
        } else {
            // Send connection or dac end event with the given uri.
            if (isFromIdApp) {
                // Responses from the ID app are reported as OIDC DAC_END events, and responses
                // from the browser as CONNECTION_END events.
                sendOidcAuthDacEnd(uri);
            } else {
                sendConnectionEnd(uri);
            }

            // Order matters: a non-empty AuthOtp wins even when error or id_error is also present,
            // and error is checked before id_error. Example: error=access_denied&id_error=5 goes
            // to handleAuthErrorResponse, and an empty AuthOtp with id_error=5 goes to
            // handleDacErrorResponse and returns 5.
            if (uri.getQueryParameterNames().contains("AuthOtp")
                    && !TextUtils.isEmpty(uri.getQueryParameter("AuthOtp"))) {
                // Authentication was Success
                result = handleDacSuccessResponse(uri);
            } else if (uri.getQueryParameterNames().contains("error")) {
                // Error response of the authorization request
                result = handleAuthErrorResponse(uri);
            } else if (uri.getQueryParameterNames().contains("id_error")) {
                // Authentication was Fail, return from DAC
                result = handleDacErrorResponse(uri);
            } else {
                // Other responses are handled by the subclass
                result = handleUnknownResponse(uri);
            }
        }
        AppLogger.logExitResult(TAG, "extractResponseData", this, result);
        return result;
    }

    /**
     * Finishes the SDK process for the current Activity with the given result code.
     * @param resultCode SDK Result code, including errors, success, or cancellation.
     */
    public void finishWithResult(int resultCode) {
        AppLogger.logEntryArgs(TAG, "finish", this, resultCode);

        // The shared logger becomes the final event, with the result code added.
        if (eventLogger != null) {
            eventLogger.putParam("result", String.valueOf(resultCode));
            eventLogger.addOptionalParams(eventLogger);
            eventLogger.send(this);
        }

        // Resets the manager's last-auth state before the activity closes.
        RpCookieAuthManager.initializeLastAuthState();

        // setResult must run before finish() for the caller to receive the result.
        setAuthResultToIntent(new Intent(), resultCode);
        finish();

        // API 34 and above use the newer per-activity override; both branches turn off the close
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
        } else {
            overridePendingTransition(0, 0);
        }

        AppLogger.logExit(TAG, "finish", this);
    }

    public boolean getIsPromptNone() {
        AppLogger.logEntry(TAG, "getIsPromptNone", this);
        AppLogger.logExitResult(TAG, "getIsPromptNone", this, promptNone);
        return promptNone;
    }

    /**
     * Blocking. It binds the OIDC service, waits for the connection and sends the token request
     * through startGetOneTimeTokenApi. It returns 0 when the request was accepted and -1 when the
     * bind, the proxy or the call fails or an exception occurs. The finally block unbinds even on
     * the early 0 return.
     */
    public synchronized int getOneTimeTokenOidc() {
        AppLogger.logEntry(TAG, "getOneTimeTokenOidc", this);
        int result = -1;
        try {
            bindLatch = new CountDownLatch(1);
            if (!bindAppServiceApp()) {
                AppLogger.logExitResult(TAG, "getOneTimeTokenOidc", this, -1);
                return -1;
            }
            bindLatch.await();
            result = appService == null ? -1 : startGetOneTimeTokenApi();
            if (result == 0) {
                return result;
            }
            AppLogger.logExitResult(TAG, "getOneTimeTokenOidc", this, 0);
            return -1;
        } catch (InterruptedException | RemoteException exception) {
            AppLogger.logError(TAG, "getOneTimeTokenOidc", this, exception);
            if (eventLogger != null) {
                eventLogger.setException(exception);
                eventLogger.setMethodName("getOneTimeTokenOidc");
            }
        } finally {
            unbindAppServiceApp();
        }
        AppLogger.logExitResult(TAG, "getOneTimeTokenOidc", this, result);
        return result;
    }

    /**
     * Values compared with needExecute in onCompleteUpdateExecutionIdInduction; only EXECUTE (0)
     * leads to the prompt.
     */
    public enum ExecutionMode {
        DEFAULT_VALUE(-1),
        EXECUTE(0),
        DO_NOT_EXECUTE(1);

        public final int value;

        ExecutionMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
