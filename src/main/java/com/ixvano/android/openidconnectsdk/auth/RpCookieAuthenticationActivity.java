/*
 * Runs one sign-in round that obtains a relying-party cookie OTP: it checks the caller's request,
 * builds an authentication request carrying a public key, exposes it to the base activity through
 * getRequestUri and getRedirectUri, and turns the redirect back into stored cookie data and a
 * result code. onCreateAuth picks the event logger and calls handleCreate, which validates the
 * request extra on a fresh start or restores saved fields. Each onResumeAuth queues
 * requestAuthOrExtract on a single worker thread, which builds the request at most once and then
 * posts extractAuthResponse to the main thread. handleUnknownResponse checks the redirect's state
 * against authRequest before saving tokens, and error exits go through cancelAndFinish, which hops
 * back to the main looper.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Key;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.BrowserUtils;
import unnamed.KeyAliasManager;
import unnamed.MultiCookieStore;
import unnamed.OcspSupportHelper;
import unnamed.TokenSigner;

public class RpCookieAuthenticationActivity extends AuthenticationBaseActivity {
  /**
   * Bundle keys for the fields written in onSaveInstanceState and read back in
   * restoreInstanceState; MULTI uses the same string as the isMulti intent extra.
   */
  private static final String INDUCTION_DIALOG_ENABLED = "INDUCTION_DIALOG_ENABLED";

  private static final String LOG_TAG_ACTIVITY = "RpCookieAuthenticationActivity";

  private static final String REQUEST_CODE = "requestCode";
  private static final String REQUEST_STATE = "authRequest";
  private static final String REQUEST_CREATE_STATE = "CREATE_REQUEST_STATE";
  private static final String ALIAS = "ALIAS";
  private static final String MULTI = "isMulti";
  /**
   * Set from the isMulti intent extra in onCreateAuth; it selects the multi-account update in
   * handleUnknownResponse and decides whether requestCode goes into the result intent.
   */
  public boolean multiAccount = false;

  public RpCookieAuthenticationRequest authRequest;
  /**
   * Key alias chosen for a multi-account run during the build; single-account runs keep their
   * alias in a local, so this stays empty for them.
   */
  public String alias = "";
  /**
   * Returned by the multi-account update after a good response and copied to the result intent;
   * cleared at each multi-account create.
   */
  public String requestCode = null;
  /**
   * One worker thread, so tasks queued by successive resumes run one after another and never
   * overlap.
   */
  public ExecutorService authTaskExecutor = Executors.newSingleThreadExecutor();
  public Handler mainHandler = new Handler(Looper.getMainLooper());

  public int createRequestState = 0;
  /**
   * The task most recently queued by onResumeAuth; cancelAndFinish cancels it and
   * requestAuthOrExtract reads its cancelled flag.
   */
  public Future authTask;
  /**
   * Starts true and is overwritten from the request's parametersEnabled during the build; it gates
   * the induction branch of handleIdAppState.
   */
  public boolean inductionDialogEnabled = true;

  /**
   * The request travels as the request extra, which handleCreate and buildGetRpCookieOtpRequest
   * both read back.
   */
  public static Intent createStartForResultIntent(Context context,
                                                  OcspSupportHelper.RpCookieOtpRequest request) {
    AppLogger.logEnterWithArgs(LOG_TAG_ACTIVITY, "createStartForResultIntentByGetRpCookieOtp", null, context, request);

    Intent intent = new Intent(context, RpCookieAuthenticationActivity.class);
    intent.putExtra("request", request);

    AppLogger.exitWithResult(LOG_TAG_ACTIVITY, "createStartForResultIntentByGetRpCookieOtp", null, intent);
    return intent;
  }

  /**
   * Adapts requestAuthOrExtract to a Callable so it can run inside the FutureTask made in
   * onResumeAuth.
   */
  private Void runAuthTask() {
    requestAuthOrExtract();
    return null;
  }

  /**
   * Runs on the main thread once the request is built, handing control to
   * handleAuthenticationState.
   */
  private void extractAuthResponse() {
    AppLogger.logEnter(LOG_TAG_ACTIVITY, "requestAuthOrExtractResponse + Post", this);

    handleAuthenticationState();

    AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "requestAuthOrExtractResponse + Post", this);
  }

  @Override
  public Uri getRedirectUri() {
    return authRequest.getRedirectUri();
  }

  @Override
  public Uri getRequestUri() {
    return authRequest.toUri();
  }

  /**
   * Can run on the authTaskExecutor worker, so the finish is posted to the main looper. When the caller
   * is authTask itself, cancel(true) marks that same task cancelled, which the check in
   * requestAuthOrExtract relies on.
   */
  public void cancelAndFinish(int errorCode) {
    AppLogger.logEnterWithArgs(LOG_TAG_ACTIVITY, "finish", this, errorCode);

    if (authTask != null) {
      authTask.cancel(true);
    }

    mainHandler.post(() -> finishOnMainThread(errorCode));

    AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "finish", this);
  }

  public final void finishOnMainThread(int errorCode) {
    finishWithResult(errorCode);
  }

  /**
   * Parses the redirect and returns 0 on success or an error code; its state must equal
   * authRequest's, so a redirect answering another request, or one arriving before any request was
   * built, yields STATE_MISMATCH.
   */
  @Override
  public int handleUnknownResponse(Uri responseUri) {
    AppLogger.logEnter(LOG_TAG_ACTIVITY, "handleAuthSuccessResponse", this);

    int code;
    try {
      RpCookieAuthenticationResponse resp = new RpCookieAuthenticationResponse.RpCookieAuthenticationResponseBuilder().fromUri(responseUri).build();

      if (authRequest == null || !authRequest.getState().equals(resp.getState())) {
        code = AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH.code;
        AppLogger.exitWithResult(LOG_TAG_ACTIVITY, "handleAuthSuccessResponse", this, code);
        return code;
      }

      // Both the RP OTP and the token must be present; a redirect with a token but an empty OTP
      // returns -999 and stores -912 as the detailed code.
      if (TextUtils.isEmpty(resp.getRpOtp()) || TextUtils.isEmpty(resp.getToken())) {
        code = -999;
        AppLogger.exitWithResult(LOG_TAG_ACTIVITY, "handleAuthSuccessResponse", this, code);
        RpCookieAuthManager.getInstance(this).setErrorCode(-912);
        if(eventLogger != null) {
          eventLogger.setMessage("Illegal case.");
          eventLogger.setMethodName("handleAuthSuccessResponse");
          eventLogger.setDetailedErrorCode(-912);
        }
        return code;
      }

      // Multi-account runs store under the alias picked during the build and keep the returned
      // code for setAuthResultToIntent; single-account runs update the default store.
      if(multiAccount) {
        requestCode = RpCookieAuthManager.getInstance(this).updateAfterRpCookieAuthenticationMulti(resp, alias);
      } else {
        RpCookieAuthManager.getInstance(this).updateAfterRpCookieAuthentication(resp);
      }

      AppLogger.detail(LOG_TAG_ACTIVITY, "handleAuthSuccessResponse", "RefreshToken received");
      code = 0;
    } catch (RuntimeException e) {
      AppLogger.logException(LOG_TAG_ACTIVITY, "handleAuthSuccessResponse", this, e);
      code = -999;
      AppLogger.exitWithResult(LOG_TAG_ACTIVITY, "handleAuthSuccessResponse", this, code);
      RpCookieAuthManager.getInstance(this).setErrorCode(-918);
      if(eventLogger != null) {
        eventLogger.setException(e);
        eventLogger.setMethodName("handleAuthSuccessResponse");
        eventLogger.setDetailedErrorCode(-918);
      }
      return code;
    }

    AppLogger.exitWithResult(LOG_TAG_ACTIVITY, "handleAuthSuccessResponse", this, code);
    return code;
  }

  /**
   * On a fresh start, validates the request extra and stops at the first failing check, each with
   * its own result code; on recreation it only restores saved fields.
   */
  public void handleCreate(Intent intent, Bundle savedInstanceState) {
    AppLogger.logEnterWithArgs(LOG_TAG_ACTIVITY, "onCreateByGetRpCookieOtp", this, intent, savedInstanceState);

    if (savedInstanceState == null) {
      OcspSupportHelper.RpCookieOtpRequest request = (OcspSupportHelper.RpCookieOtpRequest) BrowserUtils.getSerializableExtra(intent,  "request", OcspSupportHelper.RpCookieOtpRequest.class);
      // Sent before the null check, so a missing request still produces an API start event, just
      // without request parameters.
      sendApiStartEvent(request);
      RpCookieAuthManager.instance.set(null);
      // The redirect of an earlier run is no answer to this one.
      RpCookieAuthManager.cachedUri = null;

      // Platform checks come before the request checks, so they fail with -17000 or -17001 even
      // when the request is null.
      if (!BrowserUtils.isAssetLoaderSupported(this)) {
        AppLogger.detail(LOG_TAG_ACTIVITY, "onCreateByGetRpCookieOtp", -17000);
        finishWithResult(-17000);
        AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "onCreateByGetRpCookieOtp", this);
        return;
      }

      if (BrowserUtils.isRedirectHandlerInstalled(this)) {
        AppLogger.detail(LOG_TAG_ACTIVITY, "onCreateByGetRpCookieOtp", -17001);
        finishWithResult(-17001);
        AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "onCreateByGetRpCookieOtp", this);
        return;
      }

      if (request == null) {
        AppLogger.detail(LOG_TAG_ACTIVITY, "onCreateByGetRpCookieOtp", -999);
        RpCookieAuthManager.getInstance(this).setErrorCode(-903);
        if(eventLogger != null) {
          eventLogger.setMessage("Request is null.");
          eventLogger.setMethodName("onCreateByGetRpCookieOtp");
          eventLogger.setDetailedErrorCode(-903);
        }
        finishWithResult(-999);
        AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "onCreateByGetRpCookieOtp", this);
        return;
      }

      // A tag, when given, must be at most 8 ASCII letters or digits: "ab12" passes, while "ab-12"
      // and "abcdefghi" fail.
      if (TextUtils.isEmpty(request.redirectUri) ||
          TextUtils.isEmpty(request.authLevelUri) ||
          (!TextUtils.isEmpty(request.tag)
              && !request.tag.matches("[0-9a-zA-Z]{0,8}"))) {
        AppLogger.detail(LOG_TAG_ACTIVITY, "onCreateByGetRpCookieOtp", -1);

        // Repeats the checks above in the same order so only the first problem is reported: an
        // empty redirectUri gives -101 even if authLevelUri is empty too.
        int detailedErrorCode = 0;
        if (TextUtils.isEmpty(request.redirectUri)) {
          detailedErrorCode = -101;
        } else if (TextUtils.isEmpty(request.authLevelUri)) {
          detailedErrorCode = -105;
        } else if (!TextUtils.isEmpty(request.tag)
            && !request.tag.matches("[0-9a-zA-Z]{0,8}")) {
          detailedErrorCode = -103;
        }
        RpCookieAuthManager.getInstance(this).setErrorCode(detailedErrorCode);
        if(eventLogger != null && detailedErrorCode != 0) {
          eventLogger.setDetailedErrorCode(detailedErrorCode);
        }
        finishWithResult(-1);
        AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "onCreateByGetRpCookieOtp", this);
        return;
      }
      // A custom endpoint must begin with the lowercase text https; an empty one passes and is
      // later replaced by the built-in default.
      if ((!TextUtils.isEmpty(request.authenticationEndpointUri))
              && (!request.authenticationEndpointUri.startsWith("https"))){
        AppLogger.detail(LOG_TAG_ACTIVITY, "onCreateByGetRpCookieOtp", -1014);
        finishWithResult(-1014);
        AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "onCreateByGetRpCookieOtp", this);
        return;
      }

      // Bits 1 and 4 both turn on the web view during the build, and setting both is refused:
      // startOptions 5 fails with -104, while 1, 3 or 4 pass.
      if (    ((request.startOptions & 1) != 0)
              && ((request.startOptions & 4) != 0)) {
        AppLogger.detail(LOG_TAG_ACTIVITY, "onCreateByGetRpCookieOtp", -1);
        RpCookieAuthManager.getInstance(this).setErrorCode(-104);
        if (eventLogger != null) {
          eventLogger.setDetailedErrorCode(-104);
        }
        finishWithResult(-1);
        AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "onCreateByGetRpCookieOtp", this);
        return;
      }

    } else {
      restoreInstanceState(savedInstanceState);
    }

    AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "onCreateByGetRpCookieOtp", this);
  }

  /**
   * Runs on the authTaskExecutor worker. createRequestState is 0 before the build, 1 during it and 2
   * after it, so the build happens at most once across resumes. A run that finds 1 does not
   * rebuild and finishes through extractResponseData instead.
   */
  public void requestAuthOrExtract() {
    AppLogger.logEnter(LOG_TAG_ACTIVITY, "requestAuthOrExtractResponse", this);

    if (createRequestState == 0) {
      createRequestState = 1;
      buildGetRpCookieOtpRequest();
      createRequestState = 2;
    }

    // If the build ended in cancelAndFinish, the task is already cancelled here and nothing more
    // is posted, even though the state has reached 2.
    if (!authTask.isCancelled()) {
      if (createRequestState == 2) {
        mainHandler.post(() -> extractAuthResponse());
      } else {
        cancelAndFinish(extractResponseData(null, false));
      }
    }
    AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "requestAuthOrExtractResponse", this);
  }

  /**
   * Sends only when an event logger exists. Prompt, authtpl and the optional params are also
   * recorded on eventLogger itself.
   */
  public final void sendApiStartEvent(OcspSupportHelper.RpCookieOtpRequest request) {
    AppLogger.logEnter(LOG_TAG_ACTIVITY, "sendApiStart", request);

    if (eventLogger != null) {
      EventSender apiStartSender = new EventSender(eventLogger, EventSender.EventType.API_START);
      if (request != null) {
        apiStartSender.putSplitParam("redirectUri", request.redirectUri, 2);
        apiStartSender.putParam("authLevelUri", request.authLevelUri);
        apiStartSender.putParam("serviceKey", request.serviceKey);
        apiStartSender.putParam("prompt", request.prompt);
        apiStartSender.putParam("uiLocales", request.uiLocales);
        apiStartSender.putParam("authenticationEndpointUri", request.authenticationEndpointUri);
        apiStartSender.putParam("tag", request.tag);
        apiStartSender.putParam("startOptions", String.valueOf(request.startOptions));
        apiStartSender.putParam("authtpl", request.authtpl);
        apiStartSender.putParam("inductionDialogEnabled", String.valueOf(request.parametersEnabled));
        eventLogger.putParam("promptApiStart", request.prompt);
        eventLogger.putParam("authtplApiStart", request.authtpl);
        eventLogger.setOptionalParams(request.optionalParams);
        apiStartSender.addOptionalParams(eventLogger);
      }
      apiStartSender.send(this);
    }

    AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "sendApiStart", this);
  }

  @Override
  public void onCreateAuth(Bundle savedInstanceState) {
    AppLogger.logEnterWithArgs(LOG_TAG_ACTIVITY, "onCreateMain", this, savedInstanceState);

    // 内部エラー用
    Intent intent = getIntent();
    // The code is returned unchanged, and handleCreate with its validation is skipped.
    if (intent.hasExtra("errorCode")) {
      int errorCode = intent.getIntExtra("errorCode", 0);
      finishWithResult(errorCode);
    } else {
      // The event logger kind follows the isMulti and isNoIdApp extras and is created only on a
      // fresh start; on recreation the field is left as it is.
      if (intent.getBooleanExtra("isMulti", false)) {
        multiAccount = true;
        // Cleared here; on recreation handleCreate restores the saved value from the bundle.
        requestCode = null;
        if (savedInstanceState == null) {
          eventLogger = EventSender.newGetRpCookieOtpMulti(EventSender.EventType.API_END);
        }
      } else {
        multiAccount = false;
        if (savedInstanceState == null) {
          boolean isNoIdApp = intent.getBooleanExtra("isNoIdApp", false);
          if (isNoIdApp) {
            eventLogger = EventSender.newGetRpCookieOtpNoIdApp(EventSender.EventType.API_END);
          } else {
            eventLogger = EventSender.newGetRpCookieOtp(EventSender.EventType.API_END);
          }
        }
      }
      handleCreate(intent, savedInstanceState);
    }

    AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "onCreateMain", this);
  }

  @Override
  public void onResumeAuth() {
    AppLogger.logEnter(LOG_TAG_ACTIVITY, "onResumeMain", this);

    executor =  Executors.newSingleThreadExecutor();
    // Every resume queues a new task and replaces authTask; the createRequestState check keeps
    // later tasks from building the request again.
    FutureTask<Void> task = new FutureTask<>(this::runAuthTask);
    authTask = task;
    authTaskExecutor.execute(task);

    AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "onResumeMain", this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // shutdown lets an already queued task finish but rejects new ones.
    authTaskExecutor.shutdown();
  }

  @Override
  public void configureIdAppIntent(Intent intentToStartIdApp) {
    AppLogger.logEnterWithArgs(LOG_TAG_ACTIVITY, "putExtraToStartIdAppIntent", this, intentToStartIdApp);

    intentToStartIdApp.putExtra("AUTH_TYPE", 3);
    intentToStartIdApp.putExtra("REQUEST_URI", authRequest.toUri().toString());
    intentToStartIdApp.putExtra("SERVICE_KEY", authRequest.getServiceKey());

    AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "putExtraToStartIdAppIntent", this);
  }

  @Override
  public void restoreInstanceState(Bundle bundle) {
    AppLogger.logEnterWithArgs(LOG_TAG_ACTIVITY, "restoreInstanceState", this, bundle);
    super.restoreInstanceState(bundle);

    // authRequest is saved only after it is built, so a missing key leaves it null; unreadable
    // JSON ends the activity with -999 and detailed code -908.
    String json = bundle.getString(REQUEST_STATE, null);
    if (json != null) {
      try {
        authRequest = RpCookieAuthenticationRequest.fromJson(json);
      } catch (JSONException | NullPointerException e) {
        AppLogger.logException(LOG_TAG_ACTIVITY, "restoreInstanceState", this, e);
        RpCookieAuthManager.getInstance(this).setErrorCode(-908);
        if(eventLogger != null) {
          eventLogger.setException(e);
          eventLogger.setMethodName("restoreInstanceState");
          eventLogger.setDetailedErrorCode(-908);
        }
        finishWithResult(-999);
      }
    }

    alias = bundle.getString(ALIAS, "");
    requestCode = bundle.getString(REQUEST_CODE, null);
    multiAccount = bundle.getBoolean(MULTI, false );
    // A missing state key reads as 1, which requestAuthOrExtract treats as an interrupted build
    // instead of starting a new one.
    createRequestState = bundle.getInt(REQUEST_CREATE_STATE, 1);
    inductionDialogEnabled = bundle.getBoolean(INDUCTION_DIALOG_ENABLED, true);

    AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "restoreInstanceState", this);
  }

  @Override
  public boolean onAuthOtpReceived(String otp) {
    AppLogger.logEnterWithArgs(LOG_TAG_ACTIVITY, "setAuthOtpParameter", this, otp);

    boolean result = true;
    try {
      authRequest = RpCookieAuthenticationRequest.jsonDeserialize(
          authRequest.jsonSerialize().put("authotp", URLDecoder.decode(otp, "UTF-8")));
    } catch (JSONException | UnsupportedEncodingException e) {
      AppLogger.logException(LOG_TAG_ACTIVITY, "setAuthOtpParameter", this, e);
      if(eventLogger != null) {
        eventLogger.setException(e);
        eventLogger.setMethodName("setAuthOtpParameter");
      }
      result = false;
    }

    AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "setAuthOtpParameter", this);
    return result;
  }

  @Override
  public void setAuthResultToIntent(Intent intent, int errorCode) {
    AppLogger.logEnterWithArgs(LOG_TAG_ACTIVITY, "setAuthResultToIntent", this, errorCode);

    // Added after the base result, so it is null unless the multi-account update ran.
    super.setAuthResultToIntent(intent, errorCode);
    if(multiAccount) {
      intent.putExtra(REQUEST_CODE, requestCode);
    }

    AppLogger.exitWithResult(LOG_TAG_ACTIVITY, "setAuthResultToIntent", this, intent);
  }

  @Override
  public void handleIdAppState(boolean isIdAppMatched) {
    AppLogger.logEnterWithArgs(LOG_TAG_ACTIVITY, "startGetOtt", this, isIdAppMatched);

    // A matching ID app takes the one-time-token path; otherwise induction runs only when it is
    // enabled and getIsPromptNone is false, and the in-app browser is used in every other case.
    if (isIdAppMatched) {
      prepareGetOneTimeToken();
    } else if (inductionDialogEnabled && !getIsPromptNone()) {
      induceIdSettings();
    } else {
      startAuthenticationInAppBrowser();
    }

    AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "startGetOtt", this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    AppLogger.logEnterWithArgs(LOG_TAG_ACTIVITY, "onSaveInstanceState", this, outState);
    super.onSaveInstanceState(outState);

    // createRequestState is saved so a recreated activity does not build the request again; the
    // keys match those in restoreInstanceState.
    if (authRequest != null) {
      outState.putString(REQUEST_STATE, authRequest.jsonSerializeString());
    }
    outState.putString(ALIAS, alias);
    outState.putString(REQUEST_CODE, requestCode);
    outState.putBoolean(MULTI, multiAccount);
    outState.putInt(REQUEST_CREATE_STATE, createRequestState);
    outState.putBoolean(INDUCTION_DIALOG_ENABLED, inductionDialogEnabled);
    if(eventLogger != null) eventLogger.writeToBundle(outState);

    AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "onSaveInstanceState", this);
  }

  @Override
  public void populateConnectionStart(EventSender connectionStartEvent) {
    AppLogger.logEnter(LOG_TAG_ACTIVITY, "addConnectionStartParameter", connectionStartEvent);

    // Needs authRequest built; copies its parameters onto the connection start event.
    authRequest.populateParams(connectionStartEvent, eventLogger);

    AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "addConnectionStartParameter", this);
  }

  @Override
  public boolean isAuthenticationRequired() {
    AppLogger.logEnter(LOG_TAG_ACTIVITY, "checkHasAuthOtp", this);

    // True when the built request carries an auth OTP.
    boolean result = authRequest.hasAuthOtp();

    AppLogger.exitWithResult(LOG_TAG_ACTIVITY, "checkHasAuthOtp", this, result);
    return result;
  }

  /**
   * Runs on the worker: it reads the request extra again, fills defaults, derives apiVer and the
   * public key, and stores the built request in authRequest plus display flags for the base
   * activity; failures end through cancelAndFinish.
   */
  public final void buildGetRpCookieOtpRequest() {
    Intent intent = getIntent();
    OcspSupportHelper.RpCookieOtpRequest request = (OcspSupportHelper.RpCookieOtpRequest) BrowserUtils.getSerializableExtra(intent,  "request", OcspSupportHelper.RpCookieOtpRequest.class);

    String endpoint = request.authenticationEndpointUri;
    if (TextUtils.isEmpty(endpoint)) {
      endpoint = "https://auth.example/auth/cgi/rpauthentication";
    }

    String tag = request.tag;
    if (TextUtils.isEmpty(tag)) {
        tag = "";
    }

    String authtpl = request.authtpl;
    // Only the exact value SP is kept; null, "sp" or anything else becomes IP.
    authtpl = ("SP".equals(authtpl)) ? "SP" : "IP";

    inductionDialogEnabled = request.parametersEnabled;

    setIsPromptNone(request.prompt);
    try {
      String alias;
      // Multi-account runs take a free alias derived from the current key alias and keep it in the
      // field; single-account runs use the stored default alias.
      if (intent.getBooleanExtra("isMulti", false)) {
        alias = MultiCookieStore.getInstance(getApplicationContext()).findFreeAlias(RpCookieAuthManager.getInstance(this).getCurrentKeyAlias());
        this.alias = alias ;
      } else {
        alias = KeyAliasManager.getInstance(getApplicationContext()).getAlias();
      }
      Key key = TokenSigner.getPublicKey(alias);
      // A missing key, or one without an encoded form, gives -999 with detailed code -904.
      if (key == null || key.getEncoded() == null) {
        AppLogger.detail(LOG_TAG_ACTIVITY, "createGetRpCookieOtpRequest", -999);
        RpCookieAuthManager.getInstance(this).setErrorCode(-904);
        if(eventLogger != null) {
          eventLogger.setMessage("PublicKey invalid.");
          eventLogger.setMethodName("createGetRpCookieOtpRequest");
          eventLogger.setDetailedErrorCode(-904);
        }
        cancelAndFinish(-999);
        AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "createGetRpCookieOtpRequest", this);
        return;
      }
      // NO_WRAP keeps the Base64 key on one line with no trailing newline.
      String publicKey = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);

      boolean isNoIdApp = intent.getBooleanExtra("isNoIdApp", false);
      // apiVer stays 0 unless this is a single-account run with an ID app and a service key. Then
      // ID state code 0 gives 1 when retryCount is 0 and 2 otherwise, codes -11003 and -4001 give
      // 3, and any other code keeps 0.
      String apiVer = "0";
      if (!isNoIdApp && !intent.getBooleanExtra("isMulti", false)
              && !TextUtils.isEmpty(request.serviceKey)) {
        OcspSupportHelper.RpCookieInfo idState = RpCookieAuthManager.getInstance(this).getStateIdSettingConfirm(eventLogger);
        idAppStatus = idState;
        switch (idState.code) {
          case 0:
            apiVer = (idState.retryCount == 0) ? "1" : "2";
            break;
          case -11003:
          case -4001:
            apiVer = "3";
            break;
        }
      }
      RpCookieAuthenticationRequest.RpCookieAuthenticationRequestBuilder builder =
          new RpCookieAuthenticationRequest.RpCookieAuthenticationRequestBuilder(Uri.parse(endpoint),
              Uri.parse(request.redirectUri),
              Uri.parse(request.authLevelUri), publicKey);
      // A JSON string holding the app's package name and the tag, with Tag empty when no tag was
      // given.
      JSONObject gap = new JSONObject();
      gap.put("package", getApplicationContext().getPackageName());
      gap.put("Tag" , tag);
      builder.setGap(gap.toString());
      builder.setApp(apiVer);

      if (!TextUtils.isEmpty(request.prompt)) {
        builder.setPrompt(request.prompt);
      }
      if (!TextUtils.isEmpty(request.serviceKey)) {
        builder.setServiceKey(request.serviceKey);
      }
      if (!TextUtils.isEmpty(request.uiLocales)) {
        builder.setUiLocales(request.uiLocales);
      }
      if (!TextUtils.isEmpty(request.authOtp)) {
        // URL-decoded the same way as in onAuthOtpReceived.
        builder.setAuthOtp(URLDecoder.decode(request.authOtp, "UTF-8"));
      }
      builder.setAuthtpl(URLDecoder.decode(authtpl, "UTF-8"));
      builder.setOptionalParams(request.optionalParams);

      serviceKey = request.serviceKey;
      authRequest = builder.build();
      // Bit 1 or bit 4 turns on the web view and bit 2 hides the action bar; startOptions 3, for
      // example, sets both flags.
      if ((request.startOptions & 1)
          != 0) {
        isWebView = true;
      }
      if ((request.startOptions & 2)
          != 0) {
        hideActionBar = true;
      }

      if ((request.startOptions & 4)
              != 0) {
        isWebView = true;
      }

      doNotAskAgain = false;
      isSettingsId = false;
      isDisplayingIdInduction = false;
    } catch (NullPointerException | IllegalArgumentException |UnsupportedEncodingException |JSONException e) {
      AppLogger.logException(LOG_TAG_ACTIVITY, "createGetRpCookieOtpRequest", this, e);
      if(eventLogger != null) {
        eventLogger.setException(e);
      eventLogger.setMethodName("createGetRpCookieOtpRequest");
      }
      RpCookieAuthManager.getInstance(this).setErrorCode(0);
      cancelAndFinish(-1);
    }

    AppLogger.logMethodEnd(LOG_TAG_ACTIVITY, "createGetRpCookieOtpRequest", this);
  }
}
