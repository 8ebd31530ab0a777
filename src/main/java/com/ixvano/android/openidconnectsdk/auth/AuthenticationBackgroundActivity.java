/*
 * Runs a background request for an RP cookie one-time password and turns the server reply into a
 * result code. onCreateAuth builds the JSON request body from the intent, or restores it from
 * saved state. onResumeAuth starts a single-thread executor, which adds the device public key and
 * then posts extractAuthResponse to the main looper. From there the flow either asks a bound
 * service for a one-time token or goes straight to a certificate revocation check, then POSTs the
 * body in HttpUrlConnectionTask. extractResponseData checks the returned state, then finishes this
 * activity or, when currentActivity is null, reports through the static fields and
 * executeCallback.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLogger;
import android.os.AsyncTask;
import unnamed.BrowserUtils;
import unnamed.ConnectionBuilder;
import unnamed.KeyAliasManager;
import unnamed.OcspSupportHelper;
import unnamed.OidcCallbacks;
import unnamed.TokenSigner;

public class AuthenticationBackgroundActivity extends RpCookieAuthenticationActivity
{
    /**
     * The three lists map a server errorReason to -19011, -19012 and -19013 in onPostExecute. A
     * reason found in none of them, and not one of the values checked one by one there, becomes
     * -19006.
     */
    public static final List<String> codes19011 = Arrays.asList("00016", "00019", "01006");
    public static final List<String> codes19012 = Arrays.asList("01002", "01003", "01004", "01007");
    public static final List<String> codes19013 = Arrays.asList("00011", "01008", "01009");
    /**
     * Static state for the path that runs without an activity. startHttpUrlConnectionStatic,
     * staticIdAppCallbacks and extractResponseData read these fields when currentActivity is null,
     * and executeCallback clears staticBody and staticRetryCount after it reports.
     */
    public static Context staticContext = null;
    public static EventSender staticEventSender = null;
    public static JSONObject staticBody = null;
    public static int staticRetryCount = 0;
    public static String staticCheckUrl = null;
    public static String staticSessionParam;
    /**
     * onCompleteCheckRevokedSsl sets this just before the request task starts. The static path and
     * extractResponseData clear it. While it is not null, results finish that activity; while it
     * is null, they go to executeCallback and the task tags its events with non_activity.
     */
    public static AuthenticationBackgroundActivity currentActivity = null;

    /** Runs extractAuthResponse on the main thread once the worker has built the request. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Endpoint the body is POSTed to. It is set in initRequest only after every validation step
     * passes, and it is restored from saved state.
     */
    public String uri = null;
    /**
     * Holds authlevel_uri, a random state, an optional authotp, the caller's optional params, and
     * the publickey added by loadPublicKey. Its state value is compared with the reply in
     * extractResponseData.
     */
    public JSONObject body = null;
    /**
     * Read from the intent extra, default 0. With 0, a failure before the request finishes the
     * activity with an error code. With any other value, the request is still sent without a
     * token. With 2, the caller's authotp is not copied into the body and extractResponseData
     * skips the ID setting check.
     */
    public int silentLineAuthentication = 0;

    /**
     * Sends the body and reports the result. doInBackground turns HTTP and parse failures into
     * negative codes in errorCode. onPostExecute runs on the main thread, reads the reply's result
     * code and passes the outcome to dispatchCallback.
     */
    public static class HttpUrlConnectionTask extends AsyncTask<Void, Void, JSONObject> {

        public final String url;
        public final JSONObject requestBody;
        public final Context context;
        /**
         * Zero means no failure so far. doInBackground sets it for transport errors, and
         * onPostExecute parses the reply only while it is still zero.
         */
        public int errorCode = 0;
        /**
         * Created at construction so that doInBackground and onPostExecute both add to the same
         * end event; onPostExecute sends it once at its end.
         */
        public final EventSender connectionEndEvent = EventSender.newGetRpCookieOtpInBackground(EventSender.EventType.CONNECTION_END);
        public EventSender parentEvent;

        public HttpUrlConnectionTask(String url, JSONObject requestBody, EventSender eventSender, Context context) {
            AppLogger.logConstructor("AuthenticationBackgroundActivity", "HttpURLConnectionTaskExecutor", this, url, requestBody);

            this.url = url;
            this.requestBody = requestBody;
            this.context = context;
            parentEvent = eventSender;
        }

        @Override
        public JSONObject doInBackground(Void... unused) {

            AppLogger.enter("AuthenticationBackgroundActivity", "HttpURLConnectionTaskExecutor.doInBackground", this);

            InputStream inputStream = null;
            JSONObject json = null;
            HttpURLConnection connection = null;

            try
            {
                EventSender connectionStartEvent = EventSender.newGetRpCookieOtpInBackground(EventSender.EventType.CONNECTION_START);
                connectionStartEvent.putParam("uri", url);
                connectionStartEvent.putParam("authLevelUri", requestBody.optString("authlevel_uri"));
                // A null current activity means the request came through the static path, so both
                // the start and end events are tagged.
                if (getCurrentActivity() == null) {
                    connectionStartEvent.putParam("non_activity", String.valueOf(true));
                    connectionEndEvent.putParam("non_activity", String.valueOf(true));
                }
                connectionStartEvent.addOptionalParams(parentEvent);
                connectionStartEvent.send(context);

                Uri endpointUri = Uri.parse(url);
                connection = ConnectionBuilder.DEFAULT.openConnection(endpointUri);

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                // OutputStreamWriter without a charset writes the JSON text in the platform
                // default charset.
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(requestBody.toString());
                writer.flush();
                writer.close();

                int responseCode = connection.getResponseCode();
                connectionEndEvent.setHttpStatusCode(responseCode);

                // A 200 reply reads the success body. A 400 gives -19009, and a 500 or 503 gives
                // -19006, without reading anything. Any other status reads the error stream, which
                // is parsed like a normal reply. For example, a 404 whose JSON has result.code
                // "1001" is decided by its errorReason.
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        inputStream = connection.getInputStream();
                        break;
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        errorCode = -19009;
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        errorCode = -19006;
                        break;
                    default:
                        // getErrorStream returns null when there is no error body. json then stays
                        // null, and onPostExecute turns that into -19008.
                        inputStream = connection.getErrorStream();
                }

                if (inputStream != null) {
                    String responseText = BrowserUtils.readStreamToString(inputStream);
                    json = new JSONObject(responseText);
                    connectionEndEvent.addJsonParams(json, EventSender.ResponseKeys.CODE_KEYS);
                }
            } catch (IOException e) {
                AppLogger.logException("AuthenticationBackgroundActivity", "HttpURLConnectionTaskExecutor.doInBackground", this, e);
                errorCode = -19007;
                connectionEndEvent.setException(e);
                connectionEndEvent.setMethodName("HttpURLConnectionTaskExecutor.doInBackground");
            } catch (JSONException e) {
                AppLogger.logException("AuthenticationBackgroundActivity", "HttpURLConnectionTaskExecutor.doInBackground", this, e);
                errorCode = -19008;
                connectionEndEvent.setException(e);
                connectionEndEvent.setMethodName("HttpURLConnectionTaskExecutor.doInBackground");
            } finally {
                // Runs on every path, so the stream is closed and the connection released even
                // after an exception.
                BrowserUtils.closeQuietly(inputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }

            AppLogger.exitWithResult("AuthenticationBackgroundActivity", "HttpURLConnectionTaskExecutor.doInBackground", this, json);

            return json;
        }

        @Override
        public void onPostExecute(JSONObject json) {

            AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "HttpURLConnectionTaskExecutor.onPostExecute", this, json);

            super.onPostExecute(json);

            String state = null;
            String rpOtp = null;
            String token = null;

            // The reply is parsed only if the transport step succeeded. Otherwise the stored error
            // goes to dispatchCallback with a null state, rpOtp and token.
            if (errorCode == 0) {
                try {
                    if (json == null) {
                        errorCode = -19008;
                        connectionEndEvent.setErrorMessage("JSON is null.");
                        connectionEndEvent.setMethodName("HttpURLConnectionTaskExecutor.onPostExecute");
                    } else {
                        // getJSONObject and getString throw when a key is missing, and the catch
                        // below maps that to -19008.
                        JSONObject result = json.getJSONObject("result");
                        String code = result.getString("code");

                        switch (code) {
                            // The success code needs state, rpotp and token. An empty rpotp or
                            // token gives -19008. An empty state is left to extractResponseData,
                            // which rejects it with -19010.
                            case "1000":
                                state = json.getString("state");
                                rpOtp = json.getString("rpotp");
                                token = json.getString("token");
                                if (rpOtp.isEmpty() || token.isEmpty()) {
                                    errorCode = -19008;
                                    connectionEndEvent.setErrorMessage("JSON format invalid.");
                                    connectionEndEvent.setMethodName("HttpURLConnectionTaskExecutor.onPostExecute");
                                }
                                break;
                            // Both codes carry an errorReason that chooses the result. For
                            // example, "01003" is in the second list and gives -19012. If
                            // errorReason is missing, getString throws and the result is -19008.
                            case "1001":
                            case "1003":
                                String message = result.optString("message");
                                JSONObject details = result.optJSONObject("details");
                                String detailsCode = null;
                                String detailsMessage = null;
                                String detailsTarget = null;
                                if (details != null) {
                                    detailsCode = details.optString("code");
                                    detailsMessage = details.optString("message");
                                    detailsTarget = details.optString("target");
                                }
                                String errorReason = json.getString("errorReason");
                                connectionEndEvent.putParam("code", code);
                                connectionEndEvent.putParam("message", message);
                                connectionEndEvent.putParam("details_code", detailsCode);
                                connectionEndEvent.putParam("details_message", detailsMessage);
                                connectionEndEvent.putParam("details_target", detailsTarget);
                                connectionEndEvent.putParam("errorReason", errorReason);
                                if (getFirstErrorCodes().contains(errorReason)) {
                                    errorCode = -19011;
                                } else if (getSecondErrorCodes().contains(errorReason)) {
                                    errorCode = -19012;
                                } else if (getThirdErrorCodes().contains(errorReason)) {
                                    errorCode = -19013;
                                } else if ("01010".equals(errorReason)) {
                                    errorCode = -19016;
                                } else if ("01011".equals(errorReason)) {
                                    errorCode = -19017;
                                } else if ("01012".equals(errorReason)) {
                                    errorCode = -19018;
                                } else {
                                    errorCode = -19006;
                                    connectionEndEvent.setErrorMessage("JSON format invalid.");
                                    connectionEndEvent.setMethodName("HttpURLConnectionTaskExecutor.onPostExecute");
                                }
                                break;
                            // Any other result code is treated as an invalid reply, -19006.
                            default:
                                errorCode = -19006;
                                connectionEndEvent.setErrorMessage("JSON format invalid.");
                                connectionEndEvent.setMethodName("HttpURLConnectionTaskExecutor.onPostExecute");
                        }
                    }
                } catch (JSONException e) {
                    AppLogger.logException("AuthenticationBackgroundActivity", "HttpURLConnectionTaskExecutor.onPostExecute", this, e);
                    errorCode = -19008;
                    connectionEndEvent.setException(e);
                    connectionEndEvent.setMethodName("HttpURLConnectionTaskExecutor.onPostExecute");
                }
            }

            // Reached on every path, so the end event is sent for both successes and failures.
            connectionEndEvent.addOptionalParams(parentEvent);
            connectionEndEvent.send(context);

            // Runs on the main thread and ends in extractResponseData, which decides whether this
            // activity or the static callback gets the code.
            dispatchCallback(errorCode, state, rpOtp, token);

            AppLogger.exit("AuthenticationBackgroundActivity", "HttpURLConnectionTaskExecutor.onPostExecute", this);
        }
    }

    /**
     * Returns Void so that onResumeAuth can submit it to the executor as a Callable.
     */
    public final Void runAuthTask() {
        requestAuthOrExtract();
        return null;
    }

    /**
     * Runs on the main looper once the body is built. If the body already has authotp, or
     * silentLineAuthentication is 2, the request is sent at once. Otherwise the ID setting state
     * is checked: 0 fetches a one-time token, and any other code either finishes the activity
     * (silent 0) or sends the request without a token.
     */
    public final void extractAuthResponse() {

        AppLogger.enter("AuthenticationBackgroundActivity", "requestAuthOrExtractResponse + Post", this);

        if (!body.has("authotp") && silentLineAuthentication != 2) {
            // Cached in idAppStatus, so a later call does not query the manager again.
            if (idAppStatus == null) {
                idAppStatus = RpCookieAuthManager.getInstance(this).getStateIdSettingConfirm(eventLogger);
            }
            int result = checkIdSettingState(idAppStatus);
            if (result != 0) {
                if (silentLineAuthentication == 0) {
                    finishWithResult(result);
                } else {
                    startHttpUrlConnection();
                }
            } else {
                prepareGetOneTimeToken();
            }
            AppLogger.exit("AuthenticationBackgroundActivity", "requestAuthOrExtractResponse + Post", this);
            return;
        }
        startHttpUrlConnection();

        AppLogger.exit("AuthenticationBackgroundActivity", "requestAuthOrExtractResponse + Post", this);
    }

    @Override
    public void requestAuthOrExtract() {

        AppLogger.enter("AuthenticationBackgroundActivity", "requestAuthOrExtractResponse", this);

        // 0 = request body not built yet, 1 = building, 2 = built
        if (createRequestState == 0) {
            createRequestState = 1;
            loadPublicKey();
            if (createRequestState == 1) {
                createRequestState = 2;
            }
        }

        if (createRequestState == 2) {
            handler.post(this::extractAuthResponse);
        }

        AppLogger.exit("AuthenticationBackgroundActivity", "requestAuthOrExtractResponse", this);
    }

    @Override
    public void onCompleteCheckRevokedSsl(boolean result) {

        AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "onCompleteCheckRevokedSsl", this, result);

        if (!result) {
            if (eventLogger != null) {
                eventLogger.setErrorMessage("SSL revoked.");
                eventLogger.setMethodName("onCompleteCheckRevokedSsl");
            }
            finishWithResult(-19006);
        } else {
            // Must come before execute so that doInBackground's check and extractResponseData see
            // this activity and send the result back to it.
            currentActivity = this;
            HttpUrlConnectionTask task = new HttpUrlConnectionTask(uri, body, eventLogger, this);
            task.execute();
        }

        AppLogger.exit("AuthenticationBackgroundActivity", "onCompleteCheckRevokedSsl", this);
    }

    @Override
    public void onCreateAuth(Bundle savedInstanceState) {

        AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "onCreateMain", this, savedInstanceState);

        initRequest(getIntent(), savedInstanceState);

        AppLogger.exit("AuthenticationBackgroundActivity", "onCreateMain", this);
    }

    @Override
    public void onResumeAuth() {

        AppLogger.enter("AuthenticationBackgroundActivity", "onResumeMain", this);

        executor = Executors.newSingleThreadExecutor();
        authTask = executor.submit(this::runAuthTask);

        AppLogger.exit("AuthenticationBackgroundActivity", "onResumeMain", this);
    }

    @Override
    public void prepareGetOneTimeToken() {

        AppLogger.enter("AuthenticationBackgroundActivity", "prepareGetOneTimeToken", this);

        sessionParam = UUID.randomUUID().toString();
        executor.execute(this::checkServiceAndStart);

        AppLogger.exit("AuthenticationBackgroundActivity", "prepareGetOneTimeToken", this);
    }

    /**
     * Reads the key alias, fetches the public key and stores its encoded bytes in the body. A null
     * key or null encoding records -904, resets createRequestState to 0 and calls
     * cancelAndFinish(-999). Any exception sets the manager error code to 0, resets the state and
     * calls cancelAndFinish(-1).
     */
    public final void loadPublicKey() {

        AppLogger.enter("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", this);

        RpCookieAuthManager manager;
        Intent intent = getIntent();
        OcspSupportHelper.RpCookieOtpRequest request = (OcspSupportHelper.RpCookieOtpRequest) BrowserUtils.getSerializableExtra(intent, "request", OcspSupportHelper.RpCookieOtpRequest.class);

        try {
            String alias = KeyAliasManager.getInstance(getApplicationContext()).getAlias();
            Key publicKey = TokenSigner.getPublicKey(alias);

            if (publicKey == null || publicKey.getEncoded() == null) {
                AppLogger.log("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", -999);
                RpCookieAuthManager.getInstance(this).setErrorCode(-904);
                if (eventLogger != null) {
                    eventLogger.setErrorMessage("PublicKey invalid.");
                    eventLogger.setMethodName("onCreateByGetRPCookieOTPInBackground");
                    eventLogger.setDetailedErrorCode(-904);
                }
                createRequestState = 0;
                cancelAndFinish(-999);
                AppLogger.exit("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", this);
                return;
            }
            // NO_WRAP keeps the Base64 text on one line inside the JSON value.
            String publickey = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
            body.put("publickey", publickey);
        } catch (Exception e) {
            AppLogger.logException("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", this, e);
            if (eventLogger != null) {
                eventLogger.setException(e);
                eventLogger.setMethodName("onCreateByGetRPCookieOTPInBackground");
            }
            manager = RpCookieAuthManager.getInstance(this);
            manager.setErrorCode(0);
            createRequestState = 0;
            cancelAndFinish(-1);
        }

        AppLogger.exit("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", this);
    }

    @Override
    public boolean onAuthOtpReceived(String authOtp) {

        AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "setAuthOtpParameter", this, authOtp);

        boolean result = true;

        try {
            body.put("authotp", URLDecoder.decode(authOtp, "UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            result = false;
            AppLogger.logException("AuthenticationBackgroundActivity", "setAuthOtpParameter", this, e);
            if (eventLogger != null) {
                eventLogger.setException(e);
                eventLogger.setMethodName("setAuthOtpParameter");
            }
        }

        AppLogger.exitWithResult("AuthenticationBackgroundActivity", "setAuthOtpParameter", this, result);

        return result;
    }

    /**
     * Runs on the executor. States 1 and -12 go on directly. -10 tries registration, and only 0 or
     * 2 from that count as bound; any other state fails. getOneTimeTokenOidc runs only when bound,
     * and any nonzero result fails too. On failure, silent 0 finishes with -19005 and other modes
     * send the request without a token. On success, the token arrives in idAppOidcCallbacks.
     */
    public final void checkServiceAndStart() {

        AppLogger.enter("AuthenticationBackgroundActivity", "Runnable.run", this);

        boolean isBound = true;
        int state = checkService();

        // States 1 and -12 go on directly; -10 needs a successful registration (0 or 2) first
        if (state != 1 && state != -12) {
            if (state == -10) {
                state = registerService();
                if (state != 0 && state != 2) {
                    isBound = false;
                }
            } else {
                isBound = false;
            }
        }

        if (!isBound || getOneTimeTokenOidc() != 0) {
            if (silentLineAuthentication == 0) {
                finishWithResult(-19005);
            } else {
                startHttpUrlConnection();
            }
        }

        AppLogger.exit("AuthenticationBackgroundActivity", "Runnable.run", this);
    }

    /**
     * With no saved state, it validates the intent request and builds the body. With saved state,
     * it reads back the keys written by onSaveInstanceState. Checks run in order: a null request
     * gives -903 and -999, a missing authLevelUri gives -105, a missing serviceKey gives -106
     * (both then finish with -1), and a non-https endpoint gives -1014.
     */
    public void initRequest(Intent intent, Bundle savedInstanceState) {

        AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", this, intent, savedInstanceState);

        if (savedInstanceState == null) {
            eventLogger = EventSender.newGetRpCookieOtpInBackground(EventSender.EventType.API_END);
            OcspSupportHelper.RpCookieOtpRequest request = (OcspSupportHelper.RpCookieOtpRequest) BrowserUtils.getSerializableExtra(intent, "request", OcspSupportHelper.RpCookieOtpRequest.class);
            silentLineAuthentication = intent.getIntExtra("silentLineAuthentication", 0);
            // Called before the null check so that an API start event is sent even when the
            // request is null.
            sendApiStart(request, silentLineAuthentication);
            if (request == null) {
                AppLogger.log("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", -999);
                RpCookieAuthManager.getInstance(this).setErrorCode(-903);
                if (eventLogger != null) {
                    eventLogger.setErrorMessage("Request is null.");
                    eventLogger.setMethodName("onCreateByGetRPCookieOTPInBackground");
                    eventLogger.setDetailedErrorCode(-903);
                }
                finishWithResult(-999);
                AppLogger.exit("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", this);
                return;
            }
            String uri = request.authenticationEndpointUri;
            // An empty endpoint falls back to a built-in https address, which then passes the
            // https check below.
            if (TextUtils.isEmpty(uri)) {
                uri = "https://config.example/aif/pub/rule/v1.0/rpcookie-otp-return";
            }
            // authLevelUri is checked first, so when both values are missing only -105 is
            // recorded.
            if (TextUtils.isEmpty(request.authLevelUri) || TextUtils.isEmpty(request.serviceKey)) {
                AppLogger.log("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", -1);
                int errorCode = 0;
                if (TextUtils.isEmpty(request.authLevelUri)) {
                    errorCode = -105;
                } else if (TextUtils.isEmpty(request.serviceKey)) {
                    errorCode = -106;
                }
                RpCookieAuthManager.getInstance(this).setErrorCode(errorCode);
                if (eventLogger != null && errorCode != 0) {
                    eventLogger.setDetailedErrorCode(errorCode);
                }
                finishWithResult(-1);
                AppLogger.exit("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", this);
                return;
            }
            // The prefix test is case sensitive.
            if (!uri.startsWith("https")) {
                AppLogger.log("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", -1014);
                finishWithResult(-1014);
                AppLogger.exit("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", this);
                return;
            }
            try {
                body = new JSONObject();
                body.put("authlevel_uri", request.authLevelUri);
                // A random value that extractResponseData later requires the server to echo back
                // unchanged.
                body.put("state", generateRandomState());
                if (!TextUtils.isEmpty(request.authOtp) && silentLineAuthentication != 2) {
                    body.put("authotp", URLDecoder.decode(request.authOtp, "UTF-8"));
                }
                // Optional params are copied last, so a caller key such as state or authlevel_uri
                // replaces the value set above. A null map throws and ends in the catch below with
                // -1.
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) request.optionalParams).entrySet()) {
                    body.put(entry.getKey(), entry.getValue());
                }
                // Set only after the body is fully built, so a failed build leaves the previous
                // serviceKey and uri unchanged.
                serviceKey = request.serviceKey;
                this.uri = uri;
            } catch (Exception e) {
                AppLogger.logException("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", this, e);
                if (eventLogger != null) {
                    eventLogger.setException(e);
                    eventLogger.setMethodName("onCreateByGetRPCookieOTPInBackground");
                }
                RpCookieAuthManager.getInstance(this).setErrorCode(0);
                finishWithResult(-1);
            }
        } else {
            eventLogger = EventSender.fromBundle(savedInstanceState);
            sessionParam = savedInstanceState.getString("sessionParam", null);
            serviceKey = savedInstanceState.getString("SERVICE_KEY", null);
            try {
                // A stored body that cannot be parsed records -908 and finishes with -999.
                body = new JSONObject(savedInstanceState.getString("body", null));
            } catch (JSONException e) {
                AppLogger.logException("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", this, e);
                RpCookieAuthManager.getInstance(this).setErrorCode(-908);
                if (eventLogger != null) {
                    eventLogger.setException(e);
                    eventLogger.setMethodName("onCreateByGetRPCookieOTPInBackground");
                    eventLogger.setDetailedErrorCode(-908);
                }
                finishWithResult(-999);
            }
            uri = savedInstanceState.getString("uri", null);
            // Defaults to 1 when the key is absent.
            createRequestState = savedInstanceState.getInt("CREATE_REQUEST_STATE", 1);
            silentLineAuthentication = savedInstanceState.getInt("silentLineAuthentication", 0);
        }

        AppLogger.exit("AuthenticationBackgroundActivity", "onCreateByGetRPCookieOTPInBackground", this);
    }

    /**
     * The API start event is derived from eventLogger. The request's optional params are stored on
     * eventLogger so that later events carry them. Nothing is sent when eventLogger is null.
     */
    public final void sendApiStart(OcspSupportHelper.RpCookieOtpRequest request, int silentLineAuthentication) {
        AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "sendApiStart", request, silentLineAuthentication);
        if (eventLogger != null) {
            EventSender start = new EventSender(eventLogger, EventSender.EventType.API_START);
            if (request != null) {
                start.putParam("authLevelUri", request.authLevelUri);
                start.putParam("serviceKey", request.serviceKey);
                start.putParam("authenticationEndpointUri", request.authenticationEndpointUri);
                start.putParam("silentLineAuthentication", String.valueOf(silentLineAuthentication));
                eventLogger.setOptionalParams(request.optionalParams);
                start.addOptionalParams(eventLogger);
            }
            start.send(this);
        }
        AppLogger.exit("AuthenticationBackgroundActivity", "sendApiStart", this);
    }

    /**
     * Checks the network first and gives -19007 when offline. Otherwise AuthBrowserTask receives
     * the endpoint and calls onCompleteCheckRevokedSsl when done.
     */
    public final void startHttpUrlConnection() {

        AppLogger.enter("AuthenticationBackgroundActivity", "startHttpURLConnection", this);

        if (!BrowserUtils.isNetworkConnected(this)) {
            finishWithResult(-19007);
        } else {
            new AuthBrowserTask(this, uri, this::onCompleteCheckRevokedSsl);
        }

        AppLogger.exit("AuthenticationBackgroundActivity", "startHttpURLConnection", this);
    }

    @Override
    public synchronized int startGetOneTimeTokenApi() throws RemoteException {

        AppLogger.enter("AuthenticationBackgroundActivity", "startGetOneTimeTokenApi", this);

        int result;

        result = appService.requestAuthCode(serviceKey, sessionParam, idAppOidcCallbacks);
        if (result == 0 && eventLogger != null) {
            EventSender event = eventLogger.createOneTimeTokenEvent(EventSender.EventType.DAC_START);
            event.putParam("serviceKey", serviceKey);
            event.send(this);
        }

        AppLogger.exitWithResult("AuthenticationBackgroundActivity", "startGetOneTimeTokenApi", this, result);

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "onSaveInstanceState", this, outState);

        outState.putString("sessionParam", sessionParam);
        outState.putString("SERVICE_KEY", serviceKey);
        outState.putString("uri", uri);
        outState.putInt("CREATE_REQUEST_STATE", createRequestState);
        if (body != null) {
            outState.putString("body", body.toString());
        }
        outState.putInt("silentLineAuthentication", silentLineAuthentication);
        if (eventLogger != null) {
            eventLogger.writeToBundle(outState);
        }

        AppLogger.exit("AuthenticationBackgroundActivity", "onSaveInstanceState", this);
    }

    /**
     * Maps the ID setting status to a result: -11000 gives -19000, -4001 gives -19001, and code 0
     * with subCode 0 gives -19003 when retryCount is 0 and 0 otherwise. Every other case gives
     * -19002. For example, code 0, subCode 0 and retryCount 3 gives 0, and the token fetch goes
     * ahead.
     */
    public static int checkIdSettingState(OcspSupportHelper.RpCookieInfo info)
    {
        AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "checkIdSettingStateConfirm", null, info);

        int result = -19002;
        if (info.code == -11000) {
            result = -19000;
        } else if (info.code == -4001) {
            result = -19001;
        } else if (info.code == 0) {
            if (info.subCode == 0) {
                if (info.retryCount == 0) {
                    result = -19003;
                } else {
                    result = 0;
                }
            }
        } else {
            AppLogger.log("AuthenticationBackgroundActivity", "checkIdSettingStateConfirm", "resultCode:" + info.code);
        }

        AppLogger.exitWithResult("AuthenticationBackgroundActivity", "checkIdSettingStateConfirm", null, result);

        return result;
    }

    public static AuthenticationBackgroundActivity getCurrentActivity()
    {
        return currentActivity;
    }

    /**
     * Forwards to onCallback and then to extractResponseData.
     */
    public static void dispatchCallback(final int resultCode, final String state, final String rpOtp, final String token)
    {
        onCallback(resultCode, state, rpOtp, token);
    }

    /**
     * Static counterpart of startHttpUrlConnection, built from the static fields. Offline gives
     * -19007. Otherwise CheckRevokedSslTasksEx runs the check: a timeout gives -19014, a failed
     * check gives -19006, and a passed check clears currentActivity so the result goes to
     * executeCallback, then POSTs staticBody.
     */
    public static void startHttpUrlConnectionStatic()
    {
        AppLogger.enter("AuthenticationBackgroundActivity", "startHttpURLConnectionStatic", null);

        if (!BrowserUtils.isNetworkConnected(staticContext)) {
            executeCallback(-19007);
        } else {
            final CheckRevokedSslTasksEx.CheckResultListener listener = new CheckRevokedSslTasksEx.CheckResultListener() {

                @Override
                public void onResult(boolean checkResult, boolean timedOut) {

                    AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "CheckRevokedSslCallback.onCompleteCheckRevokedSslEx", this, checkResult, timedOut);

                    if (timedOut) {
                        notifyCallback(-19014);
                    } else if (!checkResult) {
                        if (getStaticEventSender() != null) {
                            getStaticEventSender().setErrorMessage("SSL revoked.");
                            getStaticEventSender().setMethodName("CheckRevokedSslCallback.onCompleteCheckRevokedSslEx");
                        }
                        notifyCallback(-19006);
                    } else {
                        setCurrentActivity(null);
                        HttpUrlConnectionTask task = new HttpUrlConnectionTask(getStaticCheckUrl(), getStaticBody(), getStaticEventSender(), getStaticContext());
                        task.execute();
                    }

                    AppLogger.exit("AuthenticationBackgroundActivity", "CheckRevokedSslCallback.onCompleteCheckRevokedSslEx", this);
                }
            };

            new CheckRevokedSslTasksEx(staticContext, staticCheckUrl, listener, 10);
        }

        AppLogger.exit("AuthenticationBackgroundActivity", "startHttpURLConnectionStatic", null);
    }

    /**
     * 16 random bytes encoded as URL-safe Base64 with no padding or line breaks give a
     * 22-character state, because 128 bits need 22 six-bit characters.
     */
    public static String generateRandomState()
    {
        AppLogger.enter("AuthenticationBackgroundActivity", "generateRandomState", null);

        SecureRandom secureRandom = new SecureRandom();
        byte[] bytes = new byte[16];
        secureRandom.nextBytes(bytes);
        String result = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        AppLogger.exitWithResult("AuthenticationBackgroundActivity", "generateRandomState", null, result);

        return result;
    }

    public static String getStaticCheckUrl()
    {
        return staticCheckUrl;
    }

    public static EventSender getStaticEventSender()
    {
        return staticEventSender;
    }

    public static AuthenticationBackgroundActivity setCurrentActivity(AuthenticationBackgroundActivity activity)
    {
        currentActivity = activity;
        return activity;
    }

    public static List<String> getFirstErrorCodes() {
        return codes19011;
    }

    public static List<String> getSecondErrorCodes() {
        return codes19012;
    }

    public static List<String> getThirdErrorCodes() {
        return codes19013;
    }

    /**
     * Uses the activity's body and context when an activity is registered, and the static ones
     * otherwise. With no sent body, sendState is "", so any non-empty returned state fails. On a
     * match, the values are stored through the manager, then the activity finishes and is cleared,
     * or executeCallback reports.
     */
    public static void extractResponseData(int resultCode, String state, String rpOtp, String token)
    {
        AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "extractResponseData", null, resultCode, state, rpOtp, token);

        JSONObject sentBody = currentActivity == null ? staticBody : currentActivity.body;
        String sendState = sentBody == null ? "" : sentBody.optString("state");
        Context context = currentActivity == null ? staticContext : currentActivity;

        if (resultCode == 0) {
            // For example, a sent state of "abc" and a returned "abd" turn success into -19010,
            // and nothing is stored.
            if (state.isEmpty() || !sendState.equals(state)) {
                resultCode = -19010;
            } else {
                // The three values travel as query parameters on an otherwise empty Uri, which the
                // response builder reads with fromUri.
                Uri.Builder builder = new Uri.Builder();
                builder.appendQueryParameter("state", state);
                builder.appendQueryParameter("rpotp", rpOtp);
                builder.appendQueryParameter("token", token);
                Uri uri = builder.build();
                RpCookieAuthenticationResponse resp = new RpCookieAuthenticationResponse.RpCookieAuthenticationResponseBuilder().fromUri(uri).build();
                RpCookieAuthManager.getInstance(context).updateAfterRpCookieAuthentication(resp);
                AppLogger.log("AuthenticationBackgroundActivity", "extractResponseData", "RefreshToken received");
            }
        }

        if (currentActivity != null) {
            currentActivity.finishWithResult(resultCode);
            setCurrentActivity(null);
        } else {
            executeCallback(resultCode);
        }

        AppLogger.exit("AuthenticationBackgroundActivity", "extractResponseData", null);
    }

    /**
     * Records the result on the static event and sends it only when both the static sender and the
     * static context are set. staticBody and staticRetryCount are cleared either way, which ends
     * the static request.
     */
    public static void executeCallback(int resultCode) {
        AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "executeCallback", null, resultCode);

        if (staticEventSender != null && staticContext != null) {
            staticEventSender.putParam("result", String.valueOf(resultCode));
            staticEventSender.addOptionalParams(staticEventSender);
            staticEventSender.send(staticContext);
        }
        AppLogger.logMessage("GetRPCookieOTPInBackgroundCallback is null");
        staticBody = null;
        staticRetryCount = 0;

        AppLogger.exit("AuthenticationBackgroundActivity", "executeCallback", null);
    }

    public static void notifyCallback(int code) {
        executeCallback(code);
    }

    public static void onCallback(int resultCode, String state, String rpOtp, String token) {
        AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "onCallback", null, resultCode, state, rpOtp, token);

        extractResponseData(resultCode, state, rpOtp, token);

        AppLogger.exit("AuthenticationBackgroundActivity", "onCallback", null);
    }

    public static JSONObject getStaticBody() {
        return staticBody;
    }

    /**
     * Static counterpart of onAuthOtpReceived. It decodes the token into staticBody's authotp and
     * returns false on a JSON or decoding error.
     */
    public static boolean setOneTimeTokenStatic(String oneTimeToken)
    {
        AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "setOneTimeTokenStatic", null, oneTimeToken);
        boolean result = true;
        try {
            staticBody.put("authotp", URLDecoder.decode(oneTimeToken, "UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            result = false;
            AppLogger.logException("AuthenticationBackgroundActivity", "setOneTimeTokenStatic", null, e);
            if (staticEventSender != null) {
                staticEventSender.setException(e);
                staticEventSender.setMethodName("setOneTimeTokenStatic");
            }
        }
        AppLogger.exitWithResult("AuthenticationBackgroundActivity", "setOneTimeTokenStatic", null, result);
        return result;
    }

    public static String getStaticSessionParam() {
        return staticSessionParam;
    }

    public static int getStaticRetryCount() {
        return staticRetryCount;
    }

    public static int getSilentLineAuthentication(AuthenticationBackgroundActivity activity)
    {
        return activity.silentLineAuthentication;
    }

    public static void callStartHttpConnection(AuthenticationBackgroundActivity activity)
    {
        activity.startHttpUrlConnection();
    }

    public static boolean applyOneTimeToken(String oneTimeToken)
    {
        return setOneTimeTokenStatic(oneTimeToken);
    }

    public static void startStaticConnection()
    {
        startHttpUrlConnectionStatic();
    }

    public static Context getStaticContext()
    {
        return staticContext;
    }

    /**
     * Service callback for the static path; only onCompleteGetOneTimeTokenOIDC does any work.
     */
    public static final OidcCallbacks staticIdAppCallbacks = new OidcCallbacks.Stub() {

        @Override
        public void onCompleteCheckStatus(int resultCode, int detail, String data) {}

        @Override
        public void onCompleteRequest(int resultCode, String data) {}

        @Override
        public void onCompleteUpdateStatus(int resultCode, int detail, String data) {}

        @Override
        public void onCompleteGetOneTimeTokenOIDC(int resultCode, String oneTimeToken, String sessionParam) {

            AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "iDimServiceAppOIDCCallbacks.onCompleteGetOneTimeTokenOIDC", this, resultCode, oneTimeToken, sessionParam);

            if (getStaticEventSender() != null) {
                EventSender event = getStaticEventSender().createOneTimeTokenEvent(EventSender.EventType.DAC_END);
                event.putParam("result", String.valueOf(resultCode));
                event.send(getStaticContext());
            }

            int result = 0;
            if (!getStaticSessionParam().equals(sessionParam)) {
                AppLogger.log("AuthenticationBackgroundActivity", "iDimServiceAppOIDCCallbacks.onCompleteGetOneTimeTokenOIDC", "sessionParam no match");
                result = -19004;
            } else if (resultCode == -8009) {
                AppLogger.log("AuthenticationBackgroundActivity", "iDimServiceAppOIDCCallbacks.onCompleteGetOneTimeTokenOIDC", "invalid id");
                result = -19003;
            } else if (resultCode != 0) {
                AppLogger.log("AuthenticationBackgroundActivity", "iDimServiceAppOIDCCallbacks.onCompleteGetOneTimeTokenOIDC", "result no success");
                result = -19005;
            } else if (TextUtils.isEmpty(oneTimeToken) || !applyOneTimeToken(oneTimeToken)) {
                AppLogger.log("AuthenticationBackgroundActivity", "iDimServiceAppOIDCCallbacks.onCompleteGetOneTimeTokenOIDC", "oneTimeToken error");
                result = -19005;
            } else {
                AppLogger.log("AuthenticationBackgroundActivity", "iDimServiceAppOIDCCallbacks.onCompleteGetOneTimeTokenOIDC", this, "oneTimeToken received");
            }
            // With a nonzero retry count, the request is sent even after a failure, without the
            // token. Otherwise the failure is reported at once.
            if (result == 0 || getStaticRetryCount() != 0) {
                startStaticConnection();
            } else {
                notifyCallback(result);
            }

            AppLogger.exit("AuthenticationBackgroundActivity", "iDimServiceAppOIDCCallbacks.onCompleteGetOneTimeTokenOIDC", this);
        }

        @Override
        public void onCompleteGetToken(int resultCode, String token, String sessionParam) {}

        @Override
        public void onCompleteQueryStatus(int resultCode, int detail, String data) {}
    };

    /**
     * Passed to the service by startGetOneTimeTokenApi. Its token handler applies the same ordered
     * checks as the static one, using this activity's sessionParam and body.
     */
    public final OidcCallbacks idAppOidcCallbacks = new OidcCallbacks.Stub() {

        @Override
        public void onCompleteCheckStatus(int resultCode, int detail, String data) {}

        @Override
        public void onCompleteRequest(int resultCode, String data) {}

        @Override
        public void onCompleteUpdateStatus(int resultCode, int detail, String data) {}

        @Override
        public void onCompleteGetOneTimeTokenOIDC(int resultCode, String oneTimeToken, String sessionParam) {

            AppLogger.enterWithArgs("AuthenticationBackgroundActivity", "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC", this, resultCode, oneTimeToken, sessionParam);

            if (eventLogger != null) {
                EventSender event = eventLogger.createOneTimeTokenEvent(EventSender.EventType.DAC_END);
                event.putParam("result", String.valueOf(resultCode));
                event.send(getApplicationContext());
            }

            int result = 0;
            // The session check comes first, so a reply for an older request is rejected with
            // -19004 even when its code is 0.
            if (!AuthenticationBackgroundActivity.this.sessionParam.equals(sessionParam)) {
                AppLogger.log("AuthenticationBackgroundActivity", "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC", "sessionParam no match");
                result = -19004;
            } else if (resultCode == -8009) {
                AppLogger.log("AuthenticationBackgroundActivity", "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC", "invalid id");
                result = -19003;
            } else if (resultCode != 0) {
                AppLogger.log("AuthenticationBackgroundActivity", "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC", "result no success");
                result = -19005;
            } else if (TextUtils.isEmpty(oneTimeToken) || !onAuthOtpReceived(oneTimeToken)) {
                AppLogger.log("AuthenticationBackgroundActivity", "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC", "oneTimeToken error");
                result = -19005;
            }
            // Success, or any nonzero silent mode, sends the request, with or without the token.
            // Silent 0 with a failure finishes the activity with the code.
            if (result == 0 || getSilentLineAuthentication(AuthenticationBackgroundActivity.this) != 0) {
                callStartHttpConnection(AuthenticationBackgroundActivity.this);
            } else {
                finishWithResult(result);
            }

            AppLogger.exit("AuthenticationBackgroundActivity", "mIDimServiceAppOidcCallbacks.onCompleteGetOneTimeTokenOIDC", this);
        }

        @Override
        public void onCompleteGetToken(int resultCode, String token, String sessionParam) {}

        @Override
        public void onCompleteQueryStatus(int resultCode, int detail, String data) {}
    };
}
