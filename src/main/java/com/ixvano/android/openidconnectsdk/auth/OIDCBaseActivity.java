/*
 * Runs a login flow against a separate identity-manager app and hands the outcome back to the
 * caller through setResult. onResume starts the flow once, and checkInstallation checks that app's
 * install state. The rest runs on a single-thread executor: startAuthFlow calls checkService, then
 * registerService if needed, then bindAndRequest. Each step binds one service in that app, blocks
 * on bindLatch until the connection callback fires, and makes a remote call; the check and
 * register steps also block on callbackLatch until DimServiceCallbacks writes resultCode. Each
 * step unbinds in a finally block. Subclasses supply mapErrorCode and requestOneTimeToken, and
 * failures end through finishWithError.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppLogger;
import unnamed.BrowserUtils;
import unnamed.DimOidcService;
import unnamed.DimServiceCallbacks;
import unnamed.DimServiceCustom;
import unnamed.IdServiceInterface;

public abstract class OIDCBaseActivity extends Activity {

    /**
     * Read from the launching intent's "SERVICE_KEY" extra or restored after recreation, and
     * passed to every remote call.
     */
    public String serviceKey;
    /**
     * A random UUID on a fresh start and restored on recreation, so the value that the token reply
     * is compared against survives a configuration change.
     */
    public String sessionParam;
    /**
     * Set before checkInstallation so that onResume, which runs on every return to the foreground,
     * starts the flow at most once per instance.
     */
    public boolean authStarted = false;

    /**
     * Recreated before each bind, because the previous step's latch is already at zero; the
     * connection's connect or disconnect callback releases the waiting worker thread.
     */
    public CountDownLatch bindLatch;
    /**
     * Created only after the bind completes and before the remote call, so the completion callback
     * always finds a live latch to count down.
     */
    public CountDownLatch callbackLatch;

    public IdServiceInterface idAppService;
    public DimOidcService appService;
    public DimServiceCustom customService;
    /**
     * Reset to -1 before each check or register call; it stays -1 if no completion callback writes
     * it.
     */
    public int resultCode;
    public ExecutorService executor;
    /**
     * Volatile because bindAndRequest writes it on the executor thread and onSaveInstanceState
     * reads it on the main thread.
     */
    private volatile boolean tokenRequested;
    /**
     * These bound flags let the unbind methods skip unbindService for a connection that never
     * bound; Android throws on unbinding an unregistered connection.
     */
    private boolean appServiceBound;
    private boolean idAppServiceBound;
    private boolean customServiceBound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserUtils.registerBackDisableCallback(this);

        executor = Executors.newSingleThreadExecutor();

        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            sessionParam = UUID.randomUUID().toString();
            serviceKey = intent.getStringExtra("SERVICE_KEY");

        } else {
            sessionParam =savedInstanceState.getString("sessionParam");
            serviceKey = savedInstanceState.getString("SERVICE_KEY");
            // The flag is saved as set only once the token request went out, so onResume restarts
            // an interrupted flow after recreation but does not start a second one.
            authStarted = savedInstanceState.getBoolean("authStarted", false);
            tokenRequested = authStarted;

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AppLogger.debug("onDestroy mExecutor.shutdownNow");
        // shutdownNow interrupts a worker blocked in await; the step methods catch the
        // InterruptedException and still unbind in their finally blocks.
        executor.shutdownNow();
        BrowserUtils.unregisterBackDisableCallback(this);
    }

    /**
     * The empty override makes the back button do nothing while this screen is shown.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!authStarted) {
            authStarted = true;
            checkInstallation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("sessionParam", sessionParam);
        outState.putString("SERVICE_KEY", serviceKey);
        outState.putBoolean("authStarted", authStarted && tokenRequested);
    }

    /**
     * Converts an internal error code into the value that finishWithError places under the
     * "errorCode" extra.
     */
    public abstract int mapErrorCode(int errorCode);
    /**
     * Called on the worker thread after appService is bound. A return of 0 means the request was
     * accepted; any other value makes bindAndRequest return -1.
     */
    public abstract int requestOneTimeToken() throws RemoteException;

    /**
     * Only the one-time-token subclass gets an empty token extra on error, so its caller always
     * finds the key; other subclasses only log.
     */
    public final void putErrorResultData(Intent resultIntent) {
        if (this instanceof OIDCGetOneTimeTokenActivity) {
            resultIntent.putExtra("one_time_token_key", "");
        } else {
            AppLogger.debug("Failed to setErrorResultData");
        }
    }

    /**
     * The result is RESULT_OK even on failure, and callers read the error from the extra. For
     * example, finishWithError(-6000) stores mapErrorCode(-6000) under "errorCode".
     */
    public void finishWithError(int errorCode) {
        AppLogger.debug("error finished:" + errorCode);
        int convertErrorCode = mapErrorCode(errorCode);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("errorCode", convertErrorCode);
        putErrorResultData(resultIntent);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    public final void checkInstallation() {
        IdManagerInstallChecker.InstallState installState = IdManagerInstallChecker.getInstallState(this);

        if (installState == IdManagerInstallChecker.InstallState.NOT_INSTALLED) {
            finishWithError(-6000);
        } else if (installState == IdManagerInstallChecker.InstallState.NEEDUPDATE) {
            finishWithError(-4001);
        } else {
            // The step methods block on latches, so they run on the executor and not on the main
            // thread.
            executor.execute(() -> startAuthFlow());
        }
    }

    // Checks the service state, registers the service if needed, then requests the token.
    public final void startAuthFlow() {
        // A state of 1 goes straight to the token request, and -10 registers first. For example,
        // with -10 and registerState 2, bindAndRequest runs; if it returns -1, -915 is recorded
        // and the activity finishes with -999. On success nothing here finishes the activity,
        // because the subclass callback does that.
        final int checkState = checkService();
        if (checkState == 1) {
            int ret = bindAndRequest();
            if (ret != 0) {
                // -914 and -915 record on RpCookieAuthManager which path failed, while the caller
                // only sees -999.
                RpCookieAuthManager.getInstance(this).setErrorCode(-914);
                finishWithError(-999);
            }
        } else if (checkState == -10) {
            int registerState = registerService();
            if (registerState == 0 || registerState == 2) {
                int ret = bindAndRequest();
                if (ret != 0) {
                    RpCookieAuthManager.getInstance(this).setErrorCode(-915);
                    finishWithError(-999);
                }
            } else if (registerState == -8) {
                finishWithError(-6004);
            } else if (registerState == -3) {
                finishWithError(-4005);
            } else if (registerState == -2) {
                finishWithError(-4006);
            } else {
                finishWithError(-4003);
            }
        } else if (checkState == -7) {
            finishWithError(-4002);
        } else if (checkState == -12) {
            // -12 is passed to mapErrorCode unchanged rather than being translated.
            finishWithError(checkState);
        } else {
            finishWithError(-4003);
        }
    }

    /**
     * Synchronized like the other step methods, so the steps cannot overlap on this instance.
     * Returns 0 only when the bind succeeds, a connection event arrives and requestOneTimeToken
     * returns 0; otherwise it returns -1.
     */
    public final synchronized int bindAndRequest() {
        AppLogger.debugArgs("OIDCBaseActivity parameter :", sessionParam,
                serviceKey);
        try {
            int result = -1;
            bindLatch = new CountDownLatch(1);

            if (bindAppService()) {
                // This also wakes on a disconnect, in which case appService is null when
                // requestOneTimeToken runs.
                bindLatch.await();
                result = requestOneTimeToken();
            }

            if(result != 0) {
                return -1;
            }
            // Set only after a successful request, so saved state records that the token request
            // went out.
            tokenRequested = true;
            return result;
        } catch (InterruptedException e) {
            AppLogger.error(e, "Failed to complete registerService");
        } catch (RemoteException e) {
            AppLogger.error(e, "Failed to complete registerService");
        } finally {
            // Runs on every exit path. It unbinds whenever the bind succeeded.
            unbindAppService();
        }
        // Reached only after an InterruptedException or RemoteException.
        return -1;
    }

    /**
     * All three bind methods target the same service class. They differ only in the intent action
     * and in the ServiceConnection that receives the binder, and this one uses
     * "DimServiceAppOIDCService".
     */
    public final boolean bindAppService() {
        AppLogger.debug("bindAppServiceApp");

        try {
            final Intent serviceIntent = new Intent();
            serviceIntent.setClassName("com.ixvano.android.idmanager",
                    "com.ixvano.android.idmanager.DimServiceAppService");
            serviceIntent.setAction("DimServiceAppOIDCService");
            // Binding through the application context matches the unbind call, which uses the same
            // context. A false return or a SecurityException leaves the flag unset.
            if (getApplicationContext().bindService(serviceIntent, appServiceConnection, Context.BIND_AUTO_CREATE)) {
                appServiceBound = true;
                return true;
            }

            AppLogger.debug("Failed to bindAppServiceApp");
        } catch (SecurityException e) {
            AppLogger.error(e, "Failed to bindAppServiceApp");
        }
        return false;
    }

    public final void unbindAppService() {
        AppLogger.debug("unbindIdAppServiceCustom");
        if(appServiceBound) {
            getApplicationContext().unbindService(appServiceConnection);
            appServiceBound = false;
            appService = null;
        }
    }

    /**
     * Both callbacks release bindLatch; on disconnect appService becomes null first.
     */
    public ServiceConnection appServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AppLogger.debug("mIdAppServiceConnection.onServiceConnected");
            appService = DimOidcService.Stub.asInterface(iBinder);
            bindLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLogger.debug("mIdAppServiceConnection.onServiceDisconnected");
            appService = null;
            bindLatch.countDown();
        }
    };

    /**
     * Returns -1 if the bind fails, the service is null after the wait, the remote call returns
     * nonzero, or the wait is interrupted before a callback. Otherwise it returns the code from
     * onCompleteCheckService.
     */
    public final synchronized int checkService() {
        AppLogger.debug("checkService");

        resultCode = -1;
        try {
            bindLatch = new CountDownLatch(1);

            if(!bindIdAppService()) {
                return -1;
            }
            bindLatch.await();
            callbackLatch = new CountDownLatch(1);

            
			// The field is copied to a local because the disconnect callback on another thread can
			// null it between the check and the call.
			final IdServiceInterface service = idAppService;
			if (service == null || service.checkService(0,serviceKey, callback) != 0) {
				return -1;
			}
            callbackLatch.await();
        }catch (InterruptedException e) {
            AppLogger.error(e, "Failed to complete checkService");
        }catch(RemoteException e){
            AppLogger.error(e, "Failed to complete checkService");
        } finally {
            unbindIdAppService();
        }
        return resultCode;
    }

    public final boolean bindIdAppService() {
        AppLogger.debug("bindIdAppService");

        try {
            final Intent serviceIntent = new Intent();
            serviceIntent.setClassName("com.ixvano.android.idmanager",
                    "com.ixvano.android.idmanager.DimServiceAppService");
            if (getApplicationContext().bindService(serviceIntent, idAppServiceConnection, Context.BIND_AUTO_CREATE)) {
                idAppServiceBound = true;
                return true;
            }

            AppLogger.debug("Failed to bindIdAppService");
        } catch (SecurityException e) {
            AppLogger.error(e, "Failed to bindIdAppService");
        }
        return false;
    }

    public final void unbindIdAppService() {
        AppLogger.debug("unbindIdAppService");
        if(idAppServiceBound) {
            getApplicationContext().unbindService(idAppServiceConnection);
            idAppServiceBound = false;
            idAppService = null;
        }
    }

    /**
     * Unlike appServiceConnection, a disconnect here also releases callbackLatch, so a step
     * waiting for a completion callback does not block for ever.
     */
    public ServiceConnection idAppServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            AppLogger.debug("mIdAppServiceConnection.onServiceConnected");
            idAppService = IdServiceInterface.Stub.asInterface(service);
            bindLatch.countDown();
        }
        public void onServiceDisconnected(ComponentName className) {
            AppLogger.debug("mIdAppServiceConnection.onServiceDisconnected");
            idAppService = null;
            bindLatch.countDown();
            if (callbackLatch != null) {
                callbackLatch.countDown();
            }
        }
    };

    /**
     * Shared by checkService and registerService. Only these two completion methods write
     * resultCode and release callbackLatch.
     */
    public final DimServiceCallbacks.Stub callback = new DimServiceCallbacks.Stub(){
        @Override
        public void onCompleteGetAccountInfo(int requestId, int resultCode, String numberingLoginId, boolean isNetworkServiceProvided,boolean isOneIdLinked, boolean isUseL1fol) {
            // nop
        }

        @Override
        public void onCompleteRegistService(int requestId, int result) {
            AppLogger.debug("onCompleteRegistService:" + result);
            resultCode = result;
            callbackLatch.countDown();
        }

        @Override public void onCompleteCheckService(int requestId, int resultCode, String cooperativeServiceId, String userId) {
            AppLogger.debug("onCompleteCheckService:" +resultCode);
            // The parameter shadows the field, so the outer instance is named explicitly.
            OIDCBaseActivity.this.resultCode = resultCode;
            callbackLatch.countDown();
        }

        @Override public void onCompleteGetServiceData(int requestId, int resultCode, String cooperativeServiceId, String userId, String dataBase64Encoded) {

        }

        @Override public void onCompleteGetSignedData(int requestId, int result, String tid, String dataBase64, String mac) {

        }

        @Override
        public void onCompleteInitTransaction(int requestId, int result, String transactionId, String initResultBase64, String dataBase64) {

        }

    };

    public ServiceConnection customServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLogger.debug("mIdAppServiceCustomConnection.onServiceConnected");
            customService = DimServiceCustom.Stub.asInterface(service);
            bindLatch.countDown();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            AppLogger.debug("mIdAppServiceCustomConnection.onServiceDisconnected");
            customService = null;
            bindLatch.countDown();
            if (callbackLatch != null) {
                callbackLatch.countDown();
            }
        }
    };

    /**
     * Follows the same bind, wait, call, wait pattern as checkService, but goes through the custom
     * connection. startAuthFlow treats a return of 0 or 2 as success.
     */
    public final synchronized int registerService() {
        AppLogger.debug("registerService");
        resultCode = -1;
        try {
            bindLatch = new CountDownLatch(1);

            if(!bindIdAppServiceCustom()) {
               return -1;
            }
            bindLatch.await();
            callbackLatch = new CountDownLatch(1);

            // The same receiver class name fills all four string arguments of the remote execute
            // call.
            final String openIdReceiverClass = DocomoIdEventReceiver.class.getName();
            final DimServiceCustom custom = customService;
            if (custom == null || custom.execute(0, serviceKey, openIdReceiverClass,
                    openIdReceiverClass, openIdReceiverClass,
                    openIdReceiverClass, callback) != 0) {
                return -1;
            }
            callbackLatch.await();
        } catch (InterruptedException e) {
            AppLogger.error(e, "Failed to complete registerService");
        } catch (RemoteException e) {
            AppLogger.error(e, "Failed to complete registerService");
        } finally {
            unbindIdAppServiceCustom();
        }
        return resultCode;
    }

    public final boolean bindIdAppServiceCustom() {
        AppLogger.debug("bindIdAppServiceCustom");
        try {
            final Intent serviceIntent = new Intent();
            serviceIntent.setClassName("com.ixvano.android.idmanager",
                    "com.ixvano.android.idmanager.DimServiceAppService");
            serviceIntent.setAction("DimServiceAppServiceCustom");
            if (getApplicationContext().bindService(serviceIntent,
                    customServiceConnection,
                    Context.BIND_AUTO_CREATE)) {
                customServiceBound = true;
                return true;
            }

            AppLogger.debug("Failed to bindIdAppServiceCustom");
        } catch (SecurityException e) {
            AppLogger.error(e, "Failed to bindIdAppServiceCustom");
        }
        return false;
    }

    public final void unbindIdAppServiceCustom() {
        AppLogger.debug("unbindIdAppServiceCustom");
        if(customServiceBound) {
            getApplicationContext().unbindService(customServiceConnection);
            customServiceBound = false;
            customService = null;
        }
    }
}
