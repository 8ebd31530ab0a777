/*
 * Runs an OpenID Connect authorization request through a separate ID app and returns an int result
 * to the caller. onCreate checks the launch extras, or restores saved state, and builds
 * authRequest. onResume starts the flow once, and startAuthFlow hands authenticate to a single
 * worker thread. authenticate binds to the ID app's service and calls checkService and, if needed,
 * registerService. Each blocks on serviceLatch until the service connects, then on resultLatch
 * until the AIDL callback arrives, with checkResult shared between the binder thread and the
 * worker. It then launches the ID app with request code 1, and onActivityResult passes the
 * redirect URI to handleAuthResponse and the outcome to finishAuth.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import unnamed.BrowserUtils;
import unnamed.DimServiceCallbacks;
import unnamed.DimServiceCustom;
import unnamed.IdServiceInterface;
import unnamed.Logger;

/**
 * Activity that handles authorization flow.
 */
public class IdAppAuthorizationActivity extends Activity {

    //Variables
    public AuthorizationRequest authRequest;
    /**
     * Set in onResume so the flow starts at most once per instance. On recreation it is restored
     * from the saved idAppLaunched value, so an instance whose ID app was already launched waits
     * for onActivityResult instead of starting again.
     */
    public boolean authStarted = false;
    /**
     * Volatile because startIdApp sets it on the worker thread while onSaveInstanceState reads it
     * on the main thread.
     */
    private volatile boolean idAppLaunched = false;
    /**
     * True only between a successful bindService and the matching unbind, so unbinding is skipped
     * when no bind took place.
     */
    private boolean idAppBound = false;
    private boolean customBound = false;
    /**
     * Set by the connection callbacks and cleared on disconnect or unbind; the worker copies it
     * into a local before calling it.
     */
    public IdServiceInterface idAppService;
    public DimServiceCustom customService;
    /**
     * Count of one, recreated before each bind and released by onServiceConnected or
     * onServiceDisconnected of either connection.
     */
    public CountDownLatch serviceLatch;
    /**
     * Counted down by the service callback once the ID app reports a result, or by a disconnect,
     * and recreated before each remote call.
     */
    public CountDownLatch resultLatch;
    /**
     * Reset to -1 at the start of checkService and registerService, then written by a service
     * callback on a binder thread before it releases resultLatch.
     */
    public int checkResult;
    /**
     * A single worker thread, because authenticate blocks on latches and must stay off the main
     * thread; onDestroy's shutdownNow interrupts a worker that is still waiting.
     */
    public ExecutorService executor;
    /**
     * Carries the API_END event, which finishAuth completes with the result and sends.
     */
    public EventSender tracker = null;

    public static final String TAG = AuthorizationActivity.class.getSimpleName();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserUtils.registerBackDisableCallback(this);

        // Created before any early return below, so onDestroy always has an executor to shut down.
        executor = Executors.newSingleThreadExecutor();

        // A null bundle means a fresh launch that reads the intent; otherwise the request and
        // flags come from the bundle written by onSaveInstanceState.
        if (savedInstanceState == null) {
            // tracker for the end of the API call, plus a one-off record of the API start
            tracker = EventSender.create(EventSender.EventType.API_END);
            Intent intent = getIntent();
            // The -1 default makes a missing extra fail the check below, which accepts only 0 or
            // 1.
            int authType = intent.getIntExtra("authType", -1);

            // The start record is sent at once with every launch extra, before any validation.
            EventSender startTracker = EventSender.create(EventSender.EventType.API_START);
            startTracker.addIntentExtras(getIntent());
            startTracker.send(this);

            final String issuer = intent.getStringExtra("issuer");
            final String clientId = intent.getStringExtra("clientId");
            final String callbackUri = intent.getStringExtra("redirectUri");
            final String scope = intent.getStringExtra("scope");
            final String authorizationEndpointUri = intent.getStringExtra("authorizationEndpointUri");
            final String tokenEndpointUri = intent.getStringExtra("tokenEndpointUri");
            final String userInfoEndpointUri = intent.getStringExtra("userInfoEndpointUri");
            final String serviceKey = intent.getStringExtra("serviceKey");
            final String prompt = intent.getStringExtra("prompt");
            final String authif = intent.getStringExtra("authif");
            final String idauth = intent.getStringExtra("idauth");
            final String authsp = intent.getStringExtra("authsp");
            final String authiden = intent.getStringExtra("authiden");
            final String ui_locales = intent.getStringExtra("uiLocales");

            // authType and eight string extras are required; prompt and the five extra request
            // parameters are optional. On failure the activity finishes with -1 and authRequest
            // stays null.
            if ((authType != 0 && authType != 1) ||
                    TextUtils.isEmpty(issuer) ||
                    TextUtils.isEmpty(clientId) ||
                    TextUtils.isEmpty(callbackUri) ||
                    TextUtils.isEmpty(scope) ||
                    TextUtils.isEmpty(authorizationEndpointUri) ||
                    TextUtils.isEmpty(tokenEndpointUri) ||
                    TextUtils.isEmpty(userInfoEndpointUri) ||
                    TextUtils.isEmpty(serviceKey)) {
                finishAuth(-1);
                return;
            }

            if (!issuer.startsWith("https") ||
                    !authorizationEndpointUri.startsWith("https") ||
                    !tokenEndpointUri.startsWith("https") ||
                    !userInfoEndpointUri.startsWith("https")) {
                finishAuth(-1014);
                return;
            }

            AuthorizationServiceConfiguration config;
            try {
                config = new AuthorizationServiceConfiguration(Uri.parse(authorizationEndpointUri),
                        Uri.parse(tokenEndpointUri), Uri.parse(userInfoEndpointUri),
                        issuer, "", authType, serviceKey);
                // The configuration is stored before the request is built, so it is already set
                // even if building throws.
                RpCookieAuthManager.getInstance(this).setConfiguration(config);
                // The response type is fixed to "code".
                AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                        config, clientId, "code", Uri.parse(callbackUri)).setScope(scope);
                if (!TextUtils.isEmpty(prompt)) {
                    builder.setPrompt(prompt);
                }

                // Only non-empty values are added, and the map is passed only if it has at least
                // one entry. For example, only authif and uiLocales set gives two entries, the
                // second under the key "ui_locales".
                Map<String, String> parameter = new HashMap<>();
                if (!TextUtils.isEmpty(authif)) {
                    parameter.put("authif", authif);
                }
                if (!TextUtils.isEmpty(idauth)) {
                    parameter.put("idauth", idauth);
                }
                if (!TextUtils.isEmpty(authsp)) {
                    parameter.put("authsp", authsp);
                }
                if (!TextUtils.isEmpty(authiden)) {
                    parameter.put("authiden", authiden);
                }
                if (!TextUtils.isEmpty(ui_locales)) {
                    parameter.put("ui_locales", ui_locales);
                }
                if (parameter.size() > 0) {
                    builder.setAdditionalParameters(parameter);
                }
                authRequest = builder.build();
            } catch (NullPointerException | IllegalArgumentException e) {
                Logger.error(e, "Failed to complete auth request");
                if (tracker != null) {
                    tracker.setException(e);
                    tracker.setErrorPoint(BrowserUtils.getCurrentMethodName());
                }
                finishAuth(-1);
                return;
            }
        } else {
            tracker = EventSender.fromBundle(savedInstanceState);
            authStarted = savedInstanceState.getBoolean("authStarted", false);
            // Mirrors the restored flag, so a second save keeps the same value.
            idAppLaunched = authStarted;
            // This is the JSON written by onSaveInstanceState. A missing key passes null to
            // fromJson, and that failure, like a parse error, records -908 and finishes with -999.
            String jsonAuthRequest = savedInstanceState.getString("authRequest", null);
            try {
                authRequest = AuthorizationRequest.fromJson(jsonAuthRequest);
            } catch (JSONException | NullPointerException e) {
                Logger.error(e, "Failed to deserialize auth request");
                RpCookieAuthManager.getInstance(this).setErrorCode(-908);
                if (tracker != null) {
                    tracker.setException(e);
                    tracker.setErrorPoint(BrowserUtils.getCurrentMethodName());
                }
                finishAuth(-999);
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts a worker blocked in checkService or registerService, whose
        // InterruptedException path then returns checkResult.
        executor.shutdownNow();
        BrowserUtils.unregisterBackDisableCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs when the ID app returns, so the flag keeps that return from starting
        // a second flow.
        if (!authStarted) {
            authStarted = true;
            startAuthFlow();
        }
    }

    @Override
    public void onBackPressed() {
        // Block back key
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves idAppLaunched rather than authStarted. If the activity is recreated after the flow
        // began but before the ID app was launched, the restored instance starts the flow again in
        // onResume.
        outState.putBoolean("authStarted", idAppLaunched);
        outState.putString("authRequest", authRequest.toJsonString());

        if (tracker != null) {
            tracker.writeToBundle(outState);
        }
    }

    /**
     * Request code 1 matches startIdApp. Any result code other than RESULT_OK is treated as a null
     * response, which gives -1011.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            int authResult;

            if (resultCode == RESULT_OK) {
                authResult = handleAuthResponse(data.getData());
            } else {
                authResult = handleAuthResponse(null);
            }
            finishAuth(authResult);
        }
    }

    // finishAuth
    // Finish Auth(Response to caller)
    public final void finishAuth(int result) {

        // The caller always gets RESULT_OK, and the real outcome is the int extra "result": 0 from
        // a successful handleAuthResponse, otherwise one of the codes set on the paths in this
        // class.
        Logger.debug("auth finished:" + result);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", result);
        setResult(RESULT_OK, resultIntent);

        if (tracker != null) {
            tracker.putParam("result", String.valueOf(result));
            tracker.send(this);
        }

        // Clears the cached URI held in RpCookieAuthManager before the activity finishes.
        RpCookieAuthManager.cachedUri = null;
        finish();
    }

    /**
     * Checks run in order: a null URI gives -1011, an "error" parameter gives the exception's
     * code, an "id_error" parameter gives its parsed value, then the response is built and its
     * state compared. Only the final path stores a response and returns 0. For example,
     * "...?id_error=5" returns 5, while "...?id_error=abc" records -911 and returns -999.
     */
    public final int handleAuthResponse(Uri responseUri) {
        if (responseUri == null) {
            AuthorizationException ae = AuthorizationException.Errors.NULL_RESPONSE;
            RpCookieAuthManager.getInstance(this).updateAuthState(null, ae);
            return -1011;
        }

        // Recorded before any check, so error redirects are reported too.
        EventSender endTracker = EventSender.create(EventSender.EventType.DAC_END);
        endTracker.addQueryParams(responseUri, EventSender.ParamKeys.QUERY_KEYS);
        endTracker.send(this);

        // When both parameters are present, "error" takes precedence over "id_error".
        if (responseUri.getQueryParameterNames().contains("error")) {
            AuthorizationException ae = AuthorizationException.fromQueryParameters(responseUri);
            RpCookieAuthManager.getInstance(this).updateAuthState(null, ae);
            return ae.code;
        }

        if (responseUri.getQueryParameterNames().contains("id_error")) {
            AuthorizationException ae = AuthorizationException.Errors.ID_ERROR_RESPONSE;
            RpCookieAuthManager.getInstance(this).updateAuthState(null, ae);
            String id_error = responseUri.getQueryParameter("id_error");
            try {
                return Integer.parseInt(id_error);
            } catch (NumberFormatException e) {
                RpCookieAuthManager.getInstance(this).setErrorCode(-911);
                if (tracker != null) {
                    tracker.setException(e);
                    tracker.setErrorPoint(BrowserUtils.getCurrentMethodName());
                }
                return -999;
            }
        }

        AuthorizationResponse response = null;
        try {
            response = new AuthorizationResponse.Builder(authRequest)
                    .setUri(responseUri)
                    .build();
        } catch (RuntimeException e) {
            Logger.error(e, "Failed to extract auth response");
            AuthorizationException ae = AuthorizationException.Errors.ID_ERROR_RESPONSE;
            RpCookieAuthManager.getInstance(this).updateAuthState(null, ae);
            RpCookieAuthManager.getInstance(this).setErrorCode(-919); //API internal error
            if (tracker != null) {
                tracker.setException(e);
                tracker.setErrorPoint(BrowserUtils.getCurrentMethodName());
            }
            return -999;
        }

        // Two null states pass. A request state of "a" with a response state of null or "b" fails,
        // and so does a null request state with any response state.
        if ((authRequest.state == null && response.state != null) ||
                (authRequest.state != null && !authRequest.state.equals(response.state))) {
            AuthorizationException ae = AuthorizationException.Errors.STATE_MISMATCH;
            RpCookieAuthManager.getInstance(this).updateAuthState(null, ae);
            return ae.code;
        }
        RpCookieAuthManager.getInstance(this).updateAuthState(response, null);
        return 0;
    }

    // Callbacks from the ID app service (AIDL)
    public final DimServiceCallbacks.Stub serviceCallback = new DimServiceCallbacks.Stub() {

        @Override
        public void onCompleteGetAccountInfo(final int dAccountResult, final int resultCode, final String dAccountInput, final boolean isNeedStop, final boolean needStopCheckBox, final boolean needStopDisplayName) {
        }

        @Override
        public void onCompleteCheckService(final int checkIdResult, final int resultCode, final String d_Account_Notice, final String OpenID_Notice) {
            Logger.debug("onCompleteCheckService:" + resultCode);
            checkResult = resultCode;
            getResultLatch(IdAppAuthorizationActivity.this).countDown();
        }

        @Override
        public void onCompleteGetServiceData(final int result, final int resultCode, final String input, final String detail, final String sessionParam) {
        }

        @Override
        public void onCompleteGetSignedData(final int result, final int resultCode, final String input, final String detail, final String sessionParam) {
        }

        @Override
        public void onCompleteInitTransaction(final int result, final int resultCode, final String input, final String detail, final String sessionParam) {
        }

        @Override
        public void onCompleteRegistService(final int registIdResult, final int resultCode) {
            Logger.debug("onCompleteRegistService:" + resultCode);
            checkResult = resultCode;
            getResultLatch(IdAppAuthorizationActivity.this).countDown();
        }
    };

    /**
     * Static accessors that the callback and connection objects use to reach this instance's
     * fields.
     */
    public static CountDownLatch getResultLatch(IdAppAuthorizationActivity activity) {
        return activity.resultLatch;
    }

    public static IdServiceInterface setIdAppService(IdAppAuthorizationActivity activity, IdServiceInterface idAppService) {
        activity.idAppService = idAppService;
        return idAppService;
    }

    public static CountDownLatch getServiceLatch(IdAppAuthorizationActivity activity) {
        return activity.serviceLatch;
    }

    public static DimServiceCustom setCustomService(IdAppAuthorizationActivity activity, DimServiceCustom customService) {
        activity.customService = customService;
        return customService;
    }

    // getIdService
    // Get IdService(AIDL)
    public ServiceConnection idAppConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            Logger.debug("mIdAppServiceConnection.onServiceConnected");
            // Wraps the binder in the AIDL proxy and then releases the worker waiting on
            // serviceLatch.
            setIdAppService(IdAppAuthorizationActivity.this, IdServiceInterface.Stub.asInterface(service));
            getServiceLatch(IdAppAuthorizationActivity.this).countDown();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            Logger.debug("mIdAppServiceConnection.onServiceDisconnected");
            // A disconnect also releases serviceLatch and resultLatch, so a waiting worker wakes
            // with idAppService set to null.
            setIdAppService(IdAppAuthorizationActivity.this, null);
            getServiceLatch(IdAppAuthorizationActivity.this).countDown();
            // resultLatch stays null until the first remote call, so a disconnect before then has
            // nothing to release.
            CountDownLatch latch = getResultLatch(IdAppAuthorizationActivity.this);
            if (latch != null) {
                latch.countDown();
            }
        }
    };

    // getIdServiceCustom
    // Get IdServiceCustom(AIDL)
    public ServiceConnection idAppCustomConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            Logger.debug("mIdAppServiceCustomConnection.onServiceConnected");
            setCustomService(IdAppAuthorizationActivity.this, DimServiceCustom.Stub.asInterface(service));
            // Shares serviceLatch with idAppConnection. checkService and registerService are both
            // synchronized and each recreates the latch, so only one bind waits on it at a time.
            getServiceLatch(IdAppAuthorizationActivity.this).countDown();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            Logger.debug("mIdAppServiceCustomConnection.onServiceDisconnected");
            setCustomService(IdAppAuthorizationActivity.this, null);
            getServiceLatch(IdAppAuthorizationActivity.this).countDown();
            CountDownLatch latch = getResultLatch(IdAppAuthorizationActivity.this);
            if (latch != null) {
                latch.countDown();
            }
        }
    };

    /**
     * Bind to IdApp Service.
     *
     * @return service is bound (true) or not (false)
     */
    public final boolean bindIdAppService() {
        // Binds an explicit component through the application context, and unbindIdAppService must
        // unbind through the same context. Returns true only when bindService reports success; a
        // SecurityException is recorded on tracker and gives false.
        Logger.debug("bindIdAppService");
        Intent intent = new Intent();
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        try {
            if (getApplicationContext().bindService(intent
                    , idAppConnection, Context.BIND_AUTO_CREATE)) {
                idAppBound = true;
                return true;
            }
            Logger.debug("Failed to bindIdAppService");
        } catch (SecurityException e) {
            Logger.error(e, "Failed to bindIdAppService");
            if (tracker != null) {
                tracker.setException(e);
                tracker.setErrorPoint(BrowserUtils.getCurrentMethodName());
            }
        }
        return false;
    }

    /**
     * Unbind from IdApp Service.
     */
    public final void unbindIdAppService() {
        Logger.debug("unbindIdAppService");
        // Unbinds only when bindIdAppService succeeded. The flag is then cleared, so a
        // second call does nothing.
        if (idAppBound) {
            getApplicationContext().unbindService(idAppConnection);
            idAppBound = false;
            idAppService = null;
        }
    }

    /**
     * Bind to IdApp Service for Custom Api.
     *
     * @return service is bound (true) or not (false)
     */
    public final boolean bindIdAppServiceCustom() {
        Logger.debug("bindIdAppServiceCustom");
        Intent intent = new Intent();
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        // The action is the only difference from the intent built in bindIdAppService.
        intent.setAction("DimServiceAppServiceCustom");
        try {
            if (getApplicationContext().bindService(intent
                    , idAppCustomConnection, Context.BIND_AUTO_CREATE)) {
                customBound = true;
                return true;
            }
            Logger.debug("Failed to bindIdAppServiceCustom");
        } catch (SecurityException e) {
            Logger.error(e, "Failed to bindIdAppServiceCustom");
            if (tracker != null) {
                tracker.setException(e);
                tracker.setErrorPoint(BrowserUtils.getCurrentMethodName());
            }
        }
        return false;
    }

    /**
     * Unbind from IdApp Service for Custom Api.
     */
    public final void unbindIdAppServiceCustom() {
        Logger.debug("unbindIdAppServiceCustom");
        // Same guard as unbindIdAppService: it acts only after a successful bind and then clears
        // the flag.
        if (customBound) {
            getApplicationContext().unbindService(idAppCustomConnection);
            customBound = false;
            customService = null;
        }
    }

    // checkService
    // Ask the ID app whether this service is available
    public final synchronized int checkService() {
        // Reset checkResult, recreate serviceLatch, bind, wait for the connection, recreate
        // resultLatch, then call the service. A return of 0 from the call means wait for
        // onCompleteCheckService and return its code; any other return, or a missing service,
        // gives -1. The finally block unbinds on every path.
        int result;
        checkResult = -1;
        try {
            serviceLatch = new CountDownLatch(1);
            // The finally block still runs on this early return, but unbindIdAppService does
            // nothing unless the bind succeeded.
            if (!bindIdAppService()) {
                return -1;
            }

            // Waits with no timeout until either connection callback fires or shutdownNow
            // interrupts the worker.
            serviceLatch.await();

            resultLatch = new CountDownLatch(1);
            String serviceKey = authRequest.config.serviceKey;
            // Read once into a local because a disconnect on another thread can set the field to
            // null.
            final IdServiceInterface service = idAppService;
            if (service != null && service.checkService(0, serviceKey, serviceCallback) == 0) {
                resultLatch.await();
                result = checkResult;
            } else {
                result = -1;
            }
        } catch (InterruptedException e) {
            Logger.error(e, "Failed to complete checkService");
            if (tracker != null) {
                tracker.setException(e);
                tracker.setErrorPoint(BrowserUtils.getCurrentMethodName());
            }
            // Gives whatever checkResult holds: -1 unless a callback wrote to it before the
            // interrupt.
            result = checkResult;
        } catch (RemoteException e) {
            Logger.error(e, "Failed to complete checkService");
            if (tracker != null) {
                tracker.setException(e);
                tracker.setErrorPoint(BrowserUtils.getCurrentMethodName());
            }
            result = checkResult;
        } finally {
            unbindIdAppService();
        }
        return result;
    }

    // startIdApp
    // Start IDApp
    public final boolean startIdApp() {
        // Launches the ID app activity with the auth type, the full request URI and the service
        // key, sending a DAC_START event built from the same extras. idAppLaunched is set only
        // after startActivityForResult returns, and any exception gives false.
        boolean result;
        try {
            Intent intent = new Intent();
            intent.setClassName("com.ixvano.android.idmanager",
                    "com.ixvano.android.idmanager.activity.OIDCAuthActivity");
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("AUTH_TYPE", authRequest.config.authType);
            intent.putExtra("REQUEST_URI", authRequest.toUri().toString());
            intent.putExtra("SERVICE_KEY", authRequest.config.serviceKey);

            // This local shadows the field only inside the try; the catch block below records on
            // the field.
            EventSender tracker = EventSender.create(EventSender.EventType.DAC_START);
            tracker.addIntentExtras(intent);
            tracker.send(this);

            // Request code 1 is the code that onActivityResult handles.
            startActivityForResult(intent, 1);
            idAppLaunched = true;
            result = true;
        } catch (Exception e) {
            Logger.error(e, "Failed to startIdApp");
            if (tracker != null) {
                tracker.setException(e);
                tracker.setErrorPoint(BrowserUtils.getCurrentMethodName());
            }
            result = false;
        }

        return result;
    }

    // checkService and startIdApp
    // Check the service with the ID app, register it if needed, then start the ID app
    public final void authenticate() {
        // Maps service codes to results. A check code of 1 or -12 launches the ID app; -10
        // registers first, then launches on 0 or 2 and maps -8, -3 and -2 to -4004, -4005 and
        // -4006; -7 gives -4002. Anything else, including -1 from a failed bind, gives -4003. For
        // example, a check of -10 followed by a registration of 2 launches the ID app.
        int resultCode;
        // checkService
        resultCode = checkService();
        if ((resultCode == 1)
                || (resultCode == -12)) {
            if (!startIdApp()) {
                // A failed launch records -920 here and -921 on the registration path, and both
                // finish with -999.
                RpCookieAuthManager.getInstance(this).setErrorCode(-920);
                finishAuth(-999);
            }
        } else if (resultCode == -10) { // register service
            resultCode = registerService();
            if ((resultCode == 0)
                    || (resultCode == 2)) {
                if (!startIdApp()) {
                    RpCookieAuthManager.getInstance(this).setErrorCode(-921);
                    finishAuth(-999);
                }
            } else if (resultCode == -8) { // register error
                finishAuth(-4004);
            } else if (resultCode == -3) { // register error
                finishAuth(-4005);
            } else if (resultCode == -2) { // register error
                finishAuth(-4006);
            } else {
                finishAuth(-4003);
            }
        } else if (resultCode == -7) {
            finishAuth(-4002);
        } else { // checkService error
            finishAuth(-4003);
        }
    }

    // registerService
    // Register d-Account
    public final synchronized int registerService() {
        // Same bind, wait and call sequence as checkService, but through the custom service. The
        // result comes from onCompleteRegistService, and a failed bind or a non-zero execute
        // return gives -1.
        int result;
        checkResult = -1;
        try {
            serviceLatch = new CountDownLatch(1);
            if (!bindIdAppServiceCustom()) {
                return -1;
            }

            serviceLatch.await();

            resultLatch = new CountDownLatch(1);
            String serviceKey = authRequest.config.serviceKey;
            // The receiver's fully qualified class name is passed for all four string arguments of
            // execute.
            String className = DocomoIdEventReceiver.class.getName();
            final DimServiceCustom custom = customService;
            if (custom != null && custom.execute(0, serviceKey, className, className, className, className, serviceCallback) == 0) {
                resultLatch.await();
                result = checkResult;
            } else {
                result = -1;
            }
        } catch (InterruptedException e) {
            Logger.error(e, "Failed to complete registerService");
            if (tracker != null) {
                tracker.setException(e);
                tracker.setErrorPoint(BrowserUtils.getCurrentMethodName());
            }
            result = checkResult;
        } catch (RemoteException e) {
            Logger.error(e, "Failed to complete registerService");
            if (tracker != null) {
                tracker.setException(e);
                tracker.setErrorPoint(BrowserUtils.getCurrentMethodName());
            }
            result = checkResult;
        } finally {
            unbindIdAppServiceCustom();
        }
        return result;
    }

    // startAuthFlow
    // Check whether the ID app is installed and up to date, then authenticate in the background
    public final void startAuthFlow() {
        // Runs on the main thread from onResume. A missing or outdated ID app ends at once with
        // -4000 or -4001; otherwise the blocking authenticate runs on the executor.
        IdManagerInstallChecker.InstallState status = IdManagerInstallChecker.getInstallState(this);
        if (status == IdManagerInstallChecker.InstallState.NOT_INSTALLED) {
            finishAuth(-4000);
        } else if (status == IdManagerInstallChecker.InstallState.NEEDUPDATE) {
            finishAuth(-4001);
        } else { //installed and latest version.
            executor.execute(() -> authenticate());
        }
    }

}
