/*
 * Identifies the user through an external ID manager app: onResume starts the flow once, and
 * startAuthentication checks that the app is installed and current. On a single-thread executor,
 * runAuthentication checks the service key over one service binding, registers it over a second
 * binding when needed, then opens the app's OIDC screen for a result. Each bind waits on bindLatch
 * and each remote call waits on callbackLatch, which binder callbacks on other threads release.
 * Every outcome ends in finishWithResult. The sessionParam nonce made in onCreate must come back
 * unchanged, or the result becomes -1.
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
import android.text.TextUtils;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BrowserUtils;
import unnamed.DimServiceCallbacks;
import unnamed.DimServiceCustom;
import unnamed.IdServiceInterface;
import unnamed.Logger;

public class OIDCIdentificationActivity extends Activity {
  /**
   * Set before starting in onResume so the flow runs once per instance; after recreation it is
   * restored from saved state.
   */
  public boolean authStarted = false;
  public int authType;
  public String sessionParam;
  /**
   * Written by checkCallback on a binder thread and read by the worker after callbackLatch.await
   * returns; the latch's countDown/await pairing makes the write visible to the reader.
   */
  public int resultCode;
  public String openId = null;
  public String serviceKey;
  public IdServiceInterface idAppService;
  /**
   * Recreated before each bind; both connect and disconnect count it down, so a waiter is always
   * released and, on disconnect, sees a null service.
   */
  public CountDownLatch bindLatch;
  /**
   * Released by onCompleteCheckService or onCompleteRegistService, or when either service
   * disconnects; the other callbacks leave it untouched.
   */
  public CountDownLatch callbackLatch;
  private boolean idAppBound = false;
  private boolean customBound = false;
  /**
   * Volatile because startOIDCActivity sets it on the executor thread while onSaveInstanceState
   * reads it on the main thread.
   */
  private volatile boolean oidcActivityStarted = false;

  public ServiceConnection idAppConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      Logger.d("mIdAppServiceConnection.onServiceConnected");
      idAppService = IdServiceInterface.Stub.asInterface(service);
      bindLatch.countDown();
    }

    public void onServiceDisconnected(ComponentName className) {
      Logger.d("mIdAppServiceConnection.onServiceDisconnected");
      idAppService = null;
      bindLatch.countDown();
      // Also releasing callbackLatch keeps a pending remote call from waiting forever; resultCode
      // then keeps its reset value -1, which runAuthentication maps to -4003.
      if (callbackLatch != null) {
        callbackLatch.countDown();
      }
    }
  };

  public ExecutorService executor;

  /**
   * Shared by checkService and registerService; only onCompleteCheckService and
   * onCompleteRegistService record a result and release the waiting thread.
   */
  public final DimServiceCallbacks.Stub checkCallback = new DimServiceCallbacks.Stub() {
    @Override
    public void onCompleteGetServiceData(int resultCode, int subCode, String param1, String param2, String param3) {}

    @Override
    public void onCompleteRegistService(int requestCode, int resultCode) {
      Logger.d("onCompleteRegistService:" + resultCode);
      OIDCIdentificationActivity.this.resultCode = resultCode;
      callbackLatch.countDown();
    }

    @Override
    public void onCompleteGetAccountInfo(int resultCode, int subCode, String param1, boolean param2, boolean param3,
        boolean param4) {}

    @Override
    public void onCompleteGetSignedData(int resultCode, int subCode, String param1, String param2, String param3) {}

    @Override
    public void onCompleteInitTransaction(int resultCode, int subCode, String param1, String param2, String param3) {}

    @Override
    public void onCompleteCheckService(int requestCode, int resultCode, String param1, String param2) {
      Logger.d("onCompleteCheckService:" + resultCode);
      OIDCIdentificationActivity.this.resultCode = resultCode;
      callbackLatch.countDown();
    }
  };

  public final void startAuthentication() {
    switch (IdManagerInstallChecker.getInstallState(this)) {
      case NOT_INSTALLED:
        finishWithError(-6000);
        break;
      case NEEDUPDATE:
        finishWithError(-4001);
        break;
      default:
        // Runs off the main thread because checkService and registerService block on latches,
        // while ServiceConnection callbacks arrive on the main thread; awaiting there would never
        // return.
        executor.execute(() -> {
          runAuthentication();
        });
        break;
    }
  }

  public final void runAuthentication() {
    int result = checkService();
    switch (result) {
      // These check results need no registration, so the ID app screen opens directly; if
      // launching throws, -920 is recorded and the flow finishes with -999.
      case 1:
      case -12:
        if (!startOIDCActivity()) {
          RpCookieAuthManager.getInstance(this).setErrorCode(-920);
          finishWithError(-999);
        }
        break;
      // Registration is attempted; 0 or 2 continues to the ID app screen (launch failure records
      // -921), and the other results map to distinct finish codes, defaulting to -4003.
      case -10:
        result = registerService();
        if (result == 0 || result == 2) {
          if (!startOIDCActivity()) {
            RpCookieAuthManager.getInstance(this).setErrorCode(-921);
            finishWithError(-999);
          }
        } else if (result == -8) {
          finishWithError(-6004);
        } else if (result == -3) {
          finishWithError(-4005);
        } else if (result == -2) {
          finishWithError(-4006);
        } else {
          finishWithError(-4003);
        }
        break;
      case -7:
        finishWithError(-4002);
        break;
      default:
        finishWithError(-4003);
        break;
    }
  }

  /**
   * A no-op when no service is bound, so calling it from finally on every path is harmless.
   */
  public final void unbindIdAppService() {
    Logger.d("unbindIdAppService");
    if (this.idAppBound) {
      this.idAppBound = false;
      getApplicationContext().unbindService(this.idAppConnection);
      this.idAppService = null;
    }
  }

  /**
   * A true return means bindService accepted the request; idAppBound then marks that one unbind is
   * owed. A SecurityException is logged and yields false.
   */
  public final boolean bindIdAppService() {
    Logger.d("bindIdAppService");
    final Intent intent = new Intent();
    intent.setClassName("com.ixvano.android.idmanager",
        "com.ixvano.android.idmanager.DimServiceAppService");
    try {
      if (this.getApplicationContext().bindService(intent, this.idAppConnection, Context.BIND_AUTO_CREATE)) {
        this.idAppBound = true;
        return true;
      }
      Logger.d("Failed to bindIdAppService");
    } catch (SecurityException e) {
      Logger.logException(e, "Failed to bindIdAppService");
    }
    return false;
  }

  public final synchronized int checkService() {
    // Reset so that any path that never reaches a callback returns -1, for example a failed bind
    // or a null binder.
    this.resultCode = -1;
    try {
      this.bindLatch = new CountDownLatch(1);
      if (this.bindIdAppService()) {
        this.bindLatch.await();
        final IdServiceInterface service = this.idAppService;
        if (service == null) {
          return -1;
        }
        // Created before the remote call so a callback that arrives before await still counts.
        this.callbackLatch = new CountDownLatch(1);
        // A 0 return means the request was accepted and the real result follows through
        // checkCallback; any other return gives -1 without waiting.
        if (service.checkService(0, this.serviceKey, this.checkCallback) == 0) {
          this.callbackLatch.await();
          return this.resultCode;
        }
        return -1;
      }
    } catch (InterruptedException e) {
      Logger.logException(e, "Failed to complete checkService");
    } catch (RemoteException e) {
      Logger.logException(e, "Failed to complete checkService");
    } finally {
      // Runs on every path, including after a result is returned, so the binding never outlives
      // one check.
      this.unbindIdAppService();
    }
    return this.resultCode;

  }

  public final void unbindIdAppServiceCustom() {
    Logger.d("unbindIdAppServiceCustom");
    if (this.customBound) {
      this.customBound = false;
      getApplicationContext().unbindService(this.customConnection);
      this.customService = null;
    }
  }

  public DimServiceCustom customService;
  /**
   * Same latch protocol as idAppConnection, but it stores a DimServiceCustom binder for
   * registerService.
   */
  public ServiceConnection customConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      Logger.d("mIdAppServiceCustomConnection.onServiceConnected");
      customService = DimServiceCustom.Stub.asInterface(service);
      bindLatch.countDown();
    }

    public void onServiceDisconnected(ComponentName className) {
      Logger.d("mIdAppServiceCustomConnection.onServiceDisconnected");
      customService = null;
      bindLatch.countDown();
      if (callbackLatch != null) {
        callbackLatch.countDown();
      }
    }
  };

  public final boolean bindIdAppServiceCustom() {
    Logger.d("bindIdAppServiceCustom");
    final Intent intent = new Intent();
    intent.setClassName("com.ixvano.android.idmanager",
        "com.ixvano.android.idmanager.DimServiceAppService");
    // Only this action distinguishes the binding from bindIdAppService's, which targets the same
    // component.
    intent.setAction("DimServiceAppServiceCustom");
    try {
      if (this.getApplicationContext().bindService(intent, this.customConnection, Context.BIND_AUTO_CREATE)) {
        this.customBound = true;
        return true;
      }
      Logger.d("Failed to bindIdAppServiceCustom");
    } catch (SecurityException e) {
      Logger.logException(e, "Failed to bindIdAppServiceCustom");
    }
    return false;
  }

  /**
   * Mirrors checkService over the custom binding; the result arrives through
   * onCompleteRegistService.
   */
  public final synchronized int registerService() {
    this.resultCode = -1;
    try {
      this.bindLatch = new CountDownLatch(1);
      if (this.bindIdAppServiceCustom()) {
        this.bindLatch.await();
        final DimServiceCustom custom = this.customService;
        if (custom == null) {
          return -1;
        }
        this.callbackLatch = new CountDownLatch(1);
        final String receiverClassName = DocomoIdEventReceiver.class.getName();
        // The receiver class name is passed in all four string slots.
        if (custom.execute(0, this.serviceKey, receiverClassName, receiverClassName, receiverClassName,
            receiverClassName, this.checkCallback) == 0) {
          this.callbackLatch.await();
          return this.resultCode;
        }
        return -1;
      }
    } catch (InterruptedException e) {
      Logger.logException(e, "Failed to complete registerService");
    } catch (RemoteException e) {
      Logger.logException(e, "Failed to complete registerService");
    } finally {
      this.unbindIdAppServiceCustom();
    }
    return this.resultCode;
  }

  public final boolean startOIDCActivity() {
    Logger.d("startOIDCIdentification parameter :", this.authType, this.openId, this.sessionParam,
        this.serviceKey);
    boolean result = false;
    try {
      Intent intent =  new Intent();
      intent.setClassName("com.ixvano.android.idmanager",
          "com.ixvano.android.idmanager.activity.OIDCIdenActivity");
      intent.setAction("android.intent.action.VIEW");
      intent.putExtra("AUTH_TYPE", this.authType);
      intent.putExtra("OpenID", this.openId);
      intent.putExtra("sessionParam", this.sessionParam);
      intent.putExtra("SERVICE_KEY", this.serviceKey);
      // Request code 3 is the only one onActivityResult handles.
      startActivityForResult(intent, 3);
      // Set only after the launch call returns without throwing, so saved state records a started
      // flow only when the screen really opened.
      oidcActivityStarted = true;
      result = true;
    } catch (Exception e) {
      Logger.logException(e, "Failed to startOIDCIdentification");
    }
    return result;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.d("onActivityResult");
    if (requestCode != 3) {
      return;
    }
    // Defaults to -4 when the reply is missing or has no errorCode; openIdCheckResult defaults to
    // 0.
    int result = -4;
    int openIdCheckResult = 0;
    String sessionParam = null;
    if (data != null) {
      if (data.hasExtra("sessionParam")) {
        sessionParam = data.getStringExtra("sessionParam");
        Logger.sensitive("sessionParam :", sessionParam);
      }
      if (data.hasExtra("openIDCheckResult")) {
        openIdCheckResult = data.getIntExtra("openIDCheckResult", 0);
        Logger.d("openIdCheckResult :", openIdCheckResult);
      }
      if (data.hasExtra("errorCode")) {
        result = data.getIntExtra("errorCode", -4);
        Logger.d("errorCode :", result);
      }
    }
    // Overrides any errorCode. With null data, sessionParam stays null, equals returns false, and
    // the result is -1.
    if (!this.sessionParam.equals(sessionParam)) {
      result = -1;
      Logger.i("sessionParam no match.");
    }
    Logger.d("result :", result, openIdCheckResult);

    this.finishWithResult(result, openIdCheckResult);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    BrowserUtils.registerBackDisableCallback(this);

    this.executor = Executors.newSingleThreadExecutor();

    if (savedInstanceState == null) {
      Intent intent = getIntent();
      this.authType = intent.getIntExtra("authType", -1);
      this.openId = intent.getStringExtra("OpenID");
      // A fresh nonce for each new launch; after recreation it is restored instead, so the reply
      // still matches.
      this.sessionParam = UUID.randomUUID().toString();
      this.serviceKey = intent.getStringExtra("SERVICE_KEY");
    } else {
      this.authType = savedInstanceState.getInt("authType");
      this.openId = savedInstanceState.getString("OpenID");
      this.sessionParam = savedInstanceState.getString("sessionParam");
      this.serviceKey = savedInstanceState.getString("SERVICE_KEY");
      // Saved as set only once the ID app screen was started, so onResume restarts an interrupted
      // flow after recreation but does not start a second one.
      this.authStarted = savedInstanceState.getBoolean("authStarted", false);
      this.oidcActivityStarted = this.authStarted;
    }

    // Finishing inside onCreate skips onResume, so authentication never starts without an OpenID.
    if (TextUtils.isEmpty(this.openId)) {
      Logger.d("getOpenID Error");
      finishWithError(-6010);
      return;
    }
  }

  public final void finishWithError(int errorCode) {
    finishWithResult(errorCode, 0);
  }

  /**
   * Always RESULT_OK; callers read the outcome from the errorCode and openIDCheckResult extras.
   */
  public final void finishWithResult(int errorCode, int openIdCheckResult) {
    Logger.d("auth finished:" + errorCode);

    Intent intent = new Intent();
    intent.putExtra("errorCode", errorCode);
    intent.putExtra("openIDCheckResult", openIdCheckResult);
    setResult(Activity.RESULT_OK, intent);

    finish();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Interrupts a worker blocked in await; the InterruptedException is logged and the finally
    // block unbinds.
    this.executor.shutdownNow();
    BrowserUtils.unregisterBackDisableCallback(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Returning from the ID app calls onResume again, and this flag stops a second run.
    if (!this.authStarted) {
      this.authStarted = true;
      startAuthentication();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("authType", this.authType);
    outState.putString("sessionParam", this.sessionParam);
    outState.putString("OpenID", this.openId);
    outState.putString("SERVICE_KEY", this.serviceKey);
    // True only once the ID app screen was launched; if the activity is recreated before that,
    // false is saved and onResume starts over.
    outState.putBoolean("authStarted", this.authStarted && this.oidcActivityStarted);
  }

  @Override
  public void onBackPressed() {
    //back key disable.
  }
}
