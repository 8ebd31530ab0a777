/*
 * Models a relying-party cookie authentication request. The nested builder checks and collects an
 * endpoint, a redirect URI, an authentication-level URI, a public key, a state and optional string
 * parameters. build then freezes them into a request whose fields are all final except the
 * optional-parameter map. A request can be turned into a query URI for the endpoint (toUri), saved
 * to JSON and restored from it (jsonSerialize and jsonDeserialize use matching keys), or copied
 * onto two EventSender log events. Unless set explicitly, the state is a URL-safe Base64 string of
 * 16 random bytes generated when the builder is created.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BrowserUtils;
import unnamed.AppLogger;
import unnamed.JsonHelper;
import unnamed.Preconditions;
import unnamed.UriUtil;

/**
 * Class for handling RP Cookie Authentication Request
 *
 */
public class RpCookieAuthenticationRequest {
    /**
     * Passed as the tag to every AppLogger call in this class; the nested builder reaches it
     * through getTag.
     */
    public static final String TAG = "k";

    /**
     * Endpoint to which the rp cookie authentication request is directed.
     */
    public final Uri rpCookieAuthenticationEndpoint;

    /**
     * The redirect URI which will be invoked with the result of the request.
     */
    public final Uri redirectUri;

    /**
     * The authentication level requested for this transaction.
     */
    public final Uri authLevelUri;

    /**
     * Public key sent with the request.
     */
    public final String publicKey;

    /**
     * The state generated for the current request
     */
    public final String state;

    /**
     * Optional prompt parameter
     */
    public final String prompt;

    /**
     * Optional service key parameter
     */
    public final String serviceKey;

    /**
     * Optional authotp parameter
     */
    public final String authOtp;

    /**
     * Optional ui_locales parameter
     */
    public final String uiLocales;

    /**
     * Optional gap parameter
     */
    public final String gap;

    /**
     * Optional app parameter
     */
    public final String app;

    /**
     * Optional authtpl parameter
     */
    public final String authtpl;

    /**
     * Any additional optional parameters
     */
    public Map optionalParams;

    /**
     * Stores every argument as given, with no checks of its own; the builder setters do the
     * validation. build always passes a non-null, unmodifiable copy of the optional parameters,
     * and toUri and jsonSerialize rely on that map being non-null.
     */
    public RpCookieAuthenticationRequest(Uri rpCookieAuthenticationEndpoint, Uri redirectUri,
                                  String prompt, String state,
                                  String serviceKey, String authOtp, Uri authLevelUri,
                                  String publicKey, String uiLocales, String gap, String app,
                                  String authtpl, Map optionalParams) {
        AppLogger.logConstructor(TAG, "RpCookieAuthenticationRequest", this,
                rpCookieAuthenticationEndpoint, redirectUri, prompt, state,
                serviceKey, authOtp, authLevelUri, publicKey, uiLocales, gap,
                app, authtpl, optionalParams);
        this.rpCookieAuthenticationEndpoint = rpCookieAuthenticationEndpoint;
        this.redirectUri = redirectUri;
        this.authLevelUri = authLevelUri;
        this.publicKey = publicKey;
        this.prompt = prompt;
        this.state = state;
        this.serviceKey = serviceKey;
        this.authOtp = authOtp;
        this.gap = gap;
        this.uiLocales = uiLocales;
        this.app = app;
        this.authtpl = authtpl;
        this.optionalParams = optionalParams;
    }

    /**
     * Lets the static nested builder log under the same tag as the request.
     */
    public static String getTag() {
        return TAG;
    }

    /**
     * Used by the builder constructor, so every fresh builder starts with its own random state.
     */
    public static String generateState() {
        return generateRandomState();
    }

    /**
     * Each call creates its own SecureRandom and draws fresh bytes, so no two builders share a
     * state unless one is set explicitly.
     */
    public static String generateRandomState() {
        String methodName = "generateRandomState";
        AppLogger.logEnter(TAG, methodName, null);
        SecureRandom sr = new SecureRandom();
        // 16 bytes gives 128 random bits for the state value.
        byte[] random = new byte[16];
        sr.nextBytes(random);
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_PADDING and NO_WRAP drop '='
        // and line breaks, so the value can go into a query string unchanged. 16 bytes encode as
        // five 3-byte groups (20 characters) plus one leftover byte (2 characters), giving 22
        // characters.
        String result = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        AppLogger.logExit(TAG, methodName, null, result);
        return result;
    }

    /**
     * Parses a string from jsonSerializeString back into a request; malformed text raises
     * JSONException from the JSONObject constructor before any field is read.
     */
    public static RpCookieAuthenticationRequest fromJson(String json)
            throws JSONException {
        final String methodName = "jsonDeserialize";
        AppLogger.logEnterWithArgs(TAG, methodName, null, json);
        Preconditions.checkNotNull(json, "json string cannot be null");
        // All field extraction and validation happen in jsonDeserialize; this method only parses
        // the text.
        RpCookieAuthenticationRequest rpCookieAuthenticationRequest = jsonDeserialize(new JSONObject(json));
        AppLogger.logExit(TAG, methodName, null, rpCookieAuthenticationRequest);
        return rpCookieAuthenticationRequest;
    }

    /**
     * Rebuilds a request from the keys written by jsonSerialize. The four required values feed the
     * builder constructor, and the optional ones pass through the same setters a caller would use,
     * so the same checks apply.
     */
    public static RpCookieAuthenticationRequest jsonDeserialize(JSONObject json)
            throws JSONException {
        final String methodName = "jsonDeserialize";
        AppLogger.logEnterWithArgs(TAG, methodName, null, json);
        Preconditions.checkNotNull(json, "json cannot be null");
        // The builder constructor generates a random state, but setState then replaces it with the
        // saved value, so the restored request keeps the state it was sent with. JSON key
        // "authotp" fills authOtp, matching the key jsonSerialize writes.
        RpCookieAuthenticationRequest rpCookieAuthenticationRequest =
                new RpCookieAuthenticationRequestBuilder(
                        JsonHelper.getRequiredUri(json, "rpCookieAuthenticationEndpoint"),
                        JsonHelper.getRequiredUri(json, "redirectUri"),
                        JsonHelper.getRequiredUri(json, "authLevelUri"),
                        JsonHelper.getRequiredString(json, "publicKey"))
                        .setState(JsonHelper.getRequiredString(json, "state"))
                        .setPrompt(JsonHelper.getOptionalString(json, "prompt"))
                        .setServiceKey(JsonHelper.getOptionalString(json, "serviceKey"))
                        .setAuthOtp(JsonHelper.getOptionalString(json, "authotp"))
                        .setUiLocales(JsonHelper.getOptionalString(json, "uiLocales"))
                        .setGap(JsonHelper.getOptionalString(json, "gap"))
                        .setApp(JsonHelper.getOptionalString(json, "app"))
                        .setAuthtpl(JsonHelper.getOptionalString(json, "authtpl"))
                        .setOptionalParams(JsonHelper.getOptionalMap(json, "optionalParams"))
                        .build();
        AppLogger.logExit(TAG, methodName, null, rpCookieAuthenticationRequest);
        return rpCookieAuthenticationRequest;
    }

    /**
     * Adds the request parameters to the given log events.
     *
     * @param rpCookieAuthenticationEvent Data of RP Cookie Authentication Request Event.
     * @param authConnEvent               Data of Auth Technical Log and Auth Connection Log.
     */
    public void populateParams(EventSender rpCookieAuthenticationEvent, EventSender authConnEvent) {
        // The method name is read at run time instead of being written as a literal.
        final String methodName = BrowserUtils.getCurrentMethodName();
        AppLogger.logEnterWithArgs(TAG, methodName, null, rpCookieAuthenticationEvent, authConnEvent);

        // Each event is optional; when it is null its parameters are simply not recorded.
        if (rpCookieAuthenticationEvent != null) {
            // buildUpon starts from the bare endpoint, so this logs the endpoint without the query
            // parameters that toUri would add.
            rpCookieAuthenticationEvent.putParam("uri", rpCookieAuthenticationEndpoint.buildUpon().toString());
            // The redirect URI goes through putSplitParam with the argument 2, unlike the other
            // parameters, which are put whole.
            rpCookieAuthenticationEvent.putSplitParam("redirectUri", redirectUri.toString(), 2);
            rpCookieAuthenticationEvent.putParam("authLevelUri", authLevelUri.toString());
            // Only display and routing values are logged here; publicKey, state, serviceKey and
            // authOtp are not put on this event.
            rpCookieAuthenticationEvent.putParam("prompt", prompt);
            rpCookieAuthenticationEvent.putParam("uiLocales", uiLocales);
            rpCookieAuthenticationEvent.putParam("gap", gap);
            rpCookieAuthenticationEvent.putParam("app", app);
            rpCookieAuthenticationEvent.putParam("authtpl", authtpl);
        }

        // The connection event receives prompt and authtpl under different names
        // ("promptConnStart", "authtplConnStart") than the request event.
        if (authConnEvent != null) {
            authConnEvent.putParam("promptConnStart", prompt);
            authConnEvent.putParam("authtplConnStart", authtpl);
            // addOptionalParams is called on the request event with the connection event as
            // argument, so it runs only when both events are present.
            if (rpCookieAuthenticationEvent != null) {
                rpCookieAuthenticationEvent.addOptionalParams(authConnEvent);
            }
        }

        AppLogger.logVoidExit(TAG, BrowserUtils.getCurrentMethodName(), null);
    }

    public Uri getRedirectUri() {
        final String methodName = "getRedirectUri";
        AppLogger.logEnter(TAG, methodName, null);
        AppLogger.logExit(TAG, methodName, null, this.redirectUri);
        return this.redirectUri;
    }

    public String getServiceKey() {
        final String methodName = "getServiceKey";
        AppLogger.logEnter(TAG, methodName, null);
        AppLogger.logExit(TAG, methodName, null, this.serviceKey);
        return this.serviceKey;
    }

    public String getState() {
        final String methodName = "getState";
        AppLogger.logEnter(TAG, methodName, null);
        AppLogger.logExit(TAG, methodName, null, this.state);
        return this.state;
    }

    public boolean hasAuthOtp() {
        final String methodName = "hasAuthOtp";
        AppLogger.logEnter(TAG, methodName, this);
        // TextUtils.isEmpty is true for both null and "", so a missing or empty authOtp both give
        // false. The builder already turns an empty value away, leaving null as the usual false
        // case.
        boolean isAuthOtpDefined = !TextUtils.isEmpty(this.authOtp);
        AppLogger.logExit(TAG, methodName, this, isAuthOtpDefined);
        return isAuthOtpDefined;
    }

    /**
     * Serializes an instance of {@link RpCookieAuthenticationRequest} into a {@link JSONObject}.
     */
    public JSONObject jsonSerialize() {
        final String methodName = "jsonSerialize";
        AppLogger.logEnter(TAG, methodName, this);
        JSONObject json = new JSONObject();
        // The required values are written with putString; each required URI is read through
        // toString, so a null URI would fail here.
        JsonHelper.putString(json, "redirectUri", this.redirectUri.toString());
        JsonHelper.putString(json, "state", this.state);
        JsonHelper.putString(json, "rpCookieAuthenticationEndpoint", this.rpCookieAuthenticationEndpoint.toString());
        JsonHelper.putString(json, "authLevelUri", this.authLevelUri.toString());
        JsonHelper.putString(json, "publicKey", this.publicKey);
        // Optional values go through putOptionalString. Their key names, including "authotp", must
        // match what jsonDeserialize reads, or a round trip would lose them.
        JsonHelper.putOptionalString(json, "prompt", this.prompt);
        JsonHelper.putOptionalString(json, "serviceKey", this.serviceKey);
        JsonHelper.putOptionalString(json, "authotp", this.authOtp);
        JsonHelper.putOptionalString(json, "uiLocales", this.uiLocales);
        JsonHelper.putOptionalString(json, "gap", this.gap);
        JsonHelper.putOptionalString(json, "app", this.app);
        JsonHelper.putOptionalString(json, "authtpl", this.authtpl);
        // The optional-parameter map is stored as a nested object under "optionalParams", which
        // jsonDeserialize reads back with getOptionalMap.
        JsonHelper.putObject(json, "optionalParams", JsonHelper.toJsonObject(this.optionalParams));
        AppLogger.logExit(TAG, methodName, this, json);
        return json;
    }

    public String jsonSerializeString() {
        final String methodName = "jsonSerializeString";
        AppLogger.logEnter(TAG, methodName, this);
        // Produces the text form that fromJson accepts.
        String jsonString = jsonSerialize().toString();
        AppLogger.logExit(TAG, methodName, this, jsonString);
        return jsonString;
    }

    /**
     * Builds the request Uri from the endpoint and the request parameters.
     * Note: Required for redirect uri.
     * Note: Required for state parameter..
     * Note: Required authLevel uri.
     * Note: Required public key.
     * Note: Optional for prompt.
     */
    public Uri toUri() {
        AppLogger.logEnter(TAG, "toUri", this);
        // buildUpon copies the endpoint, including any query it already has, so the request
        // parameters are appended after the endpoint's own query.
        Uri.Builder builder = rpCookieAuthenticationEndpoint.buildUpon();
        // Required parameters use the URI names redirect_uri, state, authlevel_uri and publickey,
        // which differ from the JSON keys. appendQueryParameter encodes each value, so a redirect
        // URI with its own '?' and '&' stays one parameter.
        builder.appendQueryParameter("redirect_uri", this.redirectUri.toString());
        builder.appendQueryParameter("state", this.state);
        builder.appendQueryParameter("authlevel_uri", this.authLevelUri.toString());
        builder.appendQueryParameter("publickey", this.publicKey);
        // Optional values go through UriUtil.appendParam, not appendQueryParameter, under the
        // names prompt, authotp, ui_locales, gap, app and authtpl. serviceKey is not placed in the
        // query at all.
        UriUtil.appendParam(builder, "prompt", this.prompt);
        UriUtil.appendParam(builder, "authotp", this.authOtp);
        UriUtil.appendParam(builder, "ui_locales", this.uiLocales);
        UriUtil.appendParam(builder, "gap", this.gap);
        UriUtil.appendParam(builder, "app", this.app);
        UriUtil.appendParam(builder, "authtpl", this.authtpl);
        // The extra parameters come last. When the map comes from build it is a HashMap copy, so
        // their order in the query is unspecified. A key that repeats a name above gives a second
        // parameter of that name, not a replacement.
        for (Map.Entry<String, String> me : (Set<Map.Entry<String, String>>) optionalParams.entrySet()) {
            builder.appendQueryParameter(me.getKey(), me.getValue());
        }
        Uri requestUri = builder.build();
        AppLogger.logExit(TAG, "toUri", this, requestUri);
        return requestUri;
    }

    /**
     * Builder class for RP Cookie Authentication Requests
     * Required fields are as follows
     * {@link RpCookieAuthenticationRequestBuilder#setRpCookieAuthenticationUri} -
     * Endpoint to which this request should be sent.
     * {@link RpCookieAuthenticationRequestBuilder#setRedirectUri} -
     * Must be a non-null redirect uri.
     * {@link RpCookieAuthenticationRequestBuilder#setPublicKey} - The public key to be included
     * in RpCookieAuthenticationRequest.
     */
    public static final class RpCookieAuthenticationRequestBuilder {
        /**
         * Each builder field mirrors the request field of the same name; build passes them
         * positionally into the request constructor.
         */
        public Uri rpCookieAuthenticationUri;

        public Uri redirectUri;

        public String state;

        public Uri authLevelUri;

        public String publicKey;

        public String prompt;

        public String serviceKey;

        public String authOtp;

        public String uiLocales;

        public String gap;

        public String app;

        public String authtpl;

        /**
         * Starts as an empty map, so a builder whose setOptionalParams is never called, or is
         * called only with null, still builds a request with a non-null, empty map.
         */
        public Map optionalParams = new HashMap<>();

        /**
         * Creates a request builder with the specified parameters.
         * NOTE: the non-optional fields which must be supplied here.
         * A random state is generated.
         *
         * @param rpCookieAuthenticationUri rp cookie authentication endpoint.
         * @param redirectUri               The location to which the rp cookie authentication
         *                                  request should return the response.
         * @param authLevelUri              The Auth Level of the rp cookie authentication
         *                                  request.
         * @param publicKey                 The Public Key of the rp cookie authentication
         *                                  request.
         */
        public RpCookieAuthenticationRequestBuilder(Uri rpCookieAuthenticationUri,
                                                    Uri redirectUri,
                                                    Uri authLevelUri,
                                                    String publicKey) {
            // Logs under the request's tag, fetched through getTag.
            AppLogger.logConstructor(RpCookieAuthenticationRequest.getTag(),
                    "Builder", this, rpCookieAuthenticationUri, redirectUri,
                    authLevelUri, publicKey);
            // The four required values go through their setters, so the constructor applies the
            // same checks as later setter calls.
            setRpCookieAuthenticationUri(rpCookieAuthenticationUri);
            setRedirectUri(redirectUri);
            setAuthLevelUri(authLevelUri);
            setPublicKey(publicKey);
            // A new random state is set here. Callers that must reuse a known state, such as
            // jsonDeserialize, overwrite it with setState afterwards.
            setState(RpCookieAuthenticationRequest.generateState());
        }

        /**
         * Creates a new {@link RpCookieAuthenticationRequest}
         */
        public RpCookieAuthenticationRequest build() {
            AppLogger.logEnter(RpCookieAuthenticationRequest.getTag(), "build", this);
            // Optional parameters are copied into a new HashMap and wrapped as unmodifiable. Later
            // changes to the builder's map, or to a map passed earlier to setOptionalParams, do
            // not reach a request that has already been built. The builder can be reused: each
            // build call makes a separate request from its current values.
            RpCookieAuthenticationRequest rpCookieAuthenticationRequest =
                    new RpCookieAuthenticationRequest(this.rpCookieAuthenticationUri, this.redirectUri,
                            this.prompt, this.state, this.serviceKey, this.authOtp, this.authLevelUri,
                            this.publicKey, this.uiLocales, this.gap, this.app, this.authtpl,
                            Collections.unmodifiableMap(new HashMap(optionalParams)));
            AppLogger.logExit(RpCookieAuthenticationRequest.getTag(), "build",
                    this, rpCookieAuthenticationRequest);
            return rpCookieAuthenticationRequest;
        }

        /**
         * Set the app parameter.
         *
         * @param app the app parameter value
         */
        public RpCookieAuthenticationRequestBuilder setApp(String app) {
            AppLogger.logEnterWithArgs(RpCookieAuthenticationRequest.getTag(),
                    "setApp", this, app);
            // Optional string setters accept null, meaning the parameter is absent;
            // checkNullOrNotEmpty is meant to turn away "".
            this.app = Preconditions.checkNullOrNotEmpty(app,
                    "app cannot be empty if defined");
            AppLogger.logExit(RpCookieAuthenticationRequest.getTag(), "setApp", this, this);
            return this;
        }

        /**
         * Set the request authLevel URI
         *
         * @param authLevelUri URI The request authLevel
         */
        public RpCookieAuthenticationRequestBuilder setAuthLevelUri(Uri authLevelUri) {
            AppLogger.logEnterWithArgs(RpCookieAuthenticationRequest.getTag(),
                    "setAuthLevelUri", this, authLevelUri);
            // The required URIs and the public key go through checkNotNull, whose result becomes
            // the field.
            this.authLevelUri = Preconditions.checkNotNull(authLevelUri,
                    "authLevel URI cannot be null or empty");
            AppLogger.logExit(RpCookieAuthenticationRequest.getTag(),
                    "setAuthLevelUri", this, this);
            return this;
        }

        /**
         * Set the authOTP parameter
         *
         * @param authOtp the authotp parameter value.
         */
        public RpCookieAuthenticationRequestBuilder setAuthOtp(String authOtp) {
            AppLogger.logEnterWithArgs(RpCookieAuthenticationRequest.getTag(),
                    "setAuthOtp", this, authOtp);
            // Only hasAuthOtp checks authOtp for emptiness after this point.
            this.authOtp = Preconditions.checkNullOrNotEmpty(authOtp,
                    "authOtp cannot be empty if defined");
            AppLogger.logExit(RpCookieAuthenticationRequest.getTag(), "setAuthOtp", this, this);
            return this;
        }

        /**
         * Set the Authtpl parameter
         *
         * @param authtpl the authtpl parameter value.
         */
        public RpCookieAuthenticationRequestBuilder setAuthtpl(String authtpl) {
            AppLogger.logEnterWithArgs(RpCookieAuthenticationRequest.getTag(),
                    "setAuthtpl", this, authtpl);
            this.authtpl = Preconditions.checkNullOrNotEmpty(authtpl,
                    "authtpl cannot be empty if defined");
            AppLogger.logExit(RpCookieAuthenticationRequest.getTag(), "setAuthtpl", this, this);
            return this;
        }

        /**
         * Set the Gap parameter
         *
         * @param gap the gap parameter value
         */
        public RpCookieAuthenticationRequestBuilder setGap(String gap) {
            AppLogger.logEnterWithArgs(RpCookieAuthenticationRequest.getTag(),
                    "setGap", this, gap);
            this.gap = Preconditions.checkNullOrNotEmpty(gap,
                    "gap cannot be empty if defined");
            AppLogger.logExit(RpCookieAuthenticationRequest.getTag(), "setGap", this, this);
            return this;
        }

        /**
         * A map containing additional parameters; a null map is ignored.
         *
         * @param optionalParams additional parameters.
         */
        public RpCookieAuthenticationRequestBuilder setOptionalParams(Map optionalParams) {
            AppLogger.logEnterWithArgs(RpCookieAuthenticationRequest.getTag(),
                    "setOptionalParams", this, optionalParams);
            // A null map leaves the current map in place, whether that is the initial empty map or
            // one set earlier.
            if (optionalParams != null) {
                // unmodifiableMap wraps the caller's map without copying it, so changes the caller
                // makes before build still show up; build takes the copy.
                this.optionalParams = Collections.unmodifiableMap(optionalParams);
            }
            AppLogger.logExit(RpCookieAuthenticationRequest.getTag(),
                    "setOptionalParams", this, this);
            return this;
        }

        /**
         * Set the prompt parameter
         *
         * @param prompt the prompt parameter value.
         */
        public RpCookieAuthenticationRequestBuilder setPrompt(String prompt) {
            AppLogger.logEnterWithArgs(RpCookieAuthenticationRequest.getTag(),
                    "setPrompt", this, prompt);
            this.prompt = Preconditions.checkNullOrNotEmpty(prompt,
                    "prompt must be null or non-empty");
            AppLogger.logExit(RpCookieAuthenticationRequest.getTag(), "setPrompt", this, this);
            return this;
        }

        /**
         * Set the request Public key
         *
         * @param publicKey Public key of the rp cookie authentication request.
         */
        public RpCookieAuthenticationRequestBuilder setPublicKey(String publicKey) {
            AppLogger.logEnterWithArgs(RpCookieAuthenticationRequest.getTag(),
                    "setPublicKey", this, publicKey);
            // checkNotNull is applied to the key string; no emptiness check is applied here.
            this.publicKey = Preconditions.checkNotNull(publicKey,
                    "publicKey cannot be null or empty");
            AppLogger.logExit(RpCookieAuthenticationRequest.getTag(),
                    "setPublicKey", this, this);
            return this;
        }

        /**
         * Set the request redirect URI
         *
         * @param redirectUri the URI The location to which the rp cookie authentication request
         *                    should return the response.
         */
        public RpCookieAuthenticationRequestBuilder setRedirectUri(Uri redirectUri) {
            AppLogger.logEnterWithArgs(RpCookieAuthenticationRequest.getTag(),
                    "setRedirectUri", this, redirectUri);
            this.redirectUri = Preconditions.checkNotNull(redirectUri,
                    "redirect URI cannot be null or empty");
            AppLogger.logExit(RpCookieAuthenticationRequest.getTag(), "setRedirectUri", this, this);
            return this;
        }

        /**
         * Set the rp cookie authentication endpoint
         *
         * @param rpCookieAuthenticationUri URI The rp cookie authentication endpoint
         */
        public RpCookieAuthenticationRequestBuilder setRpCookieAuthenticationUri(Uri rpCookieAuthenticationUri) {
            AppLogger.logEnterWithArgs(RpCookieAuthenticationRequest.getTag(),
                    "setRpCookieAuthenticationUri", this, rpCookieAuthenticationUri);
            // Required; the endpoint is the base URI that toUri extends.
            this.rpCookieAuthenticationUri = Preconditions.checkNotNull(rpCookieAuthenticationUri,
                    "serviceKey must be null or non-empty");
            AppLogger.logExit(RpCookieAuthenticationRequest.getTag(),
                    "setRpCookieAuthenticationUri", this, this);
            return this;
        }

        /**
         * Set the serviceKey parameter
         *
         * @param serviceKey the serviceKey parameter value.
         */
        public RpCookieAuthenticationRequestBuilder setServiceKey(String serviceKey) {
            AppLogger.logEnterWithArgs(RpCookieAuthenticationRequest.getTag(),
                    "setServiceKey", this, serviceKey);
            // serviceKey is kept in JSON and returned by getServiceKey, but toUri does not send
            // it.
            this.serviceKey = Preconditions.checkNullOrNotEmpty(serviceKey,
                    "serviceKey must be null or non-empty");
            AppLogger.logExit(RpCookieAuthenticationRequest.getTag(),
                    "setServiceKey", this, this);
            return this;
        }

        /**
         * Set the state for the request.
         *
         * @param state State.
         */
        public RpCookieAuthenticationRequestBuilder setState(String state) {
            AppLogger.logEnterWithArgs(RpCookieAuthenticationRequest.getTag(),
                    "setState", this, state);
            // State uses checkNotEmpty rather than checkNullOrNotEmpty, because toUri and
            // jsonSerialize always write it. jsonDeserialize reads it with getRequiredString
            // before calling this setter.
            this.state = Preconditions.checkNotEmpty(state,
                    "state cannot be empty if defined");
            AppLogger.logExit(RpCookieAuthenticationRequest.getTag(), "setState", this, this);
            return this;
        }

        /**
         * Set the ui_locales parameter
         *
         * @param uiLocales the ui_locales parameter value.
         */
        public RpCookieAuthenticationRequestBuilder setUiLocales(String uiLocales) {
            AppLogger.logEnterWithArgs(RpCookieAuthenticationRequest.getTag(),
                    "setUiLocales", this, uiLocales);
            // Written to JSON as "uiLocales" but to the query as "ui_locales".
            this.uiLocales = Preconditions.checkNullOrNotEmpty(uiLocales,
                    "uiLocales cannot be empty if defined");
            AppLogger.logExit(RpCookieAuthenticationRequest.getTag(), "setUiLocales", this, this);
            return this;
        }

    }
}
