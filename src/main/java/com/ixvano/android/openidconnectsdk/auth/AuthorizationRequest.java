/*
 * Holds one authorization request of the code flow. It turns the request into the endpoint URI the
 * browser opens, into a connection event's parameters, and into JSON and back. The Builder takes
 * the four required values and draws a fresh random state. build() then passes everything to the
 * constructor, which wraps the extra parameters read-only.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.JsonHelper;
import unnamed.Preconditions;

/**
 * An OIDC authorization request (code flow): the endpoint's query parameters and the state that the
 * redirect must echo.
 */
public class AuthorizationRequest {
    public final AuthorizationServiceConfiguration config;
    public final String clientId;
    public final String responseType;
    public final Uri redirectUri;
    public final String scope;
    public final String state;
    public final String prompt;
    public final Map<String, String> additionalParameters;

    public AuthorizationRequest(AuthorizationServiceConfiguration config, String clientId, String responseType,
                                Uri redirectUri, String scope, String state, String prompt,
                                Map<String, String> additionalParameters) {
        this.config = config;
        this.clientId = clientId;
        this.responseType = responseType;
        this.redirectUri = redirectUri;
        this.scope = scope;
        this.state = state;
        this.prompt = prompt;
        // This is a read-only view of the map passed in, not a copy; a null map throws
        // NullPointerException here.
        this.additionalParameters = Collections.unmodifiableMap(additionalParameters);
    }

    public String getState() {
        return state;
    }

    /** The authorization endpoint with the request's query parameters. */
    public Uri toUri() {
        // The parameter order is fixed: client_id, response_type, redirect_uri, then scope, state
        // and prompt when non-null, then the extra parameters in their map's order. Uri.Builder
        // percent-encodes each value. Example: scope "openid" and no prompt yields
        // ?client_id=a&response_type=code&redirect_uri=r&scope=openid&state=s. An extra parameter
        // with a standard name is appended a second time, not replaced.
        Uri.Builder builder = config.authorizationEndpoint.buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", responseType)
                .appendQueryParameter("redirect_uri", redirectUri.toString());
        appendOptional(builder, "scope", scope);
        appendOptional(builder, "state", state);
        appendOptional(builder, "prompt", prompt);
        for (Map.Entry<String, String> entry : additionalParameters.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    private static void appendOptional(Uri.Builder builder, String name, String value) {
        if (value != null) {
            builder.appendQueryParameter(name, value);
        }
    }

    /** Puts the endpoint and the parameters (the one-time password left out) into a connection event. */
    public void addConnectionParameters(EventSender event, EventSender apiEvent) {
        event.setEndpoint(config.authorizationEndpoint, null);
        event.putParam("client_id", clientId);
        event.putParam("response_type", responseType);
        event.putParam("redirect_uri", redirectUri.toString());
        event.putParam("scope", scope);
        event.putParam("prompt", prompt);
        for (Map.Entry<String, String> entry : additionalParameters.entrySet()) {
            // Entries named "authotp" are left out of the event and every other extra entry is
            // copied; the state is not put into the event.
            if (!"authotp".equals(entry.getKey())) {
                event.putParam(entry.getKey(), entry.getValue());
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // The keys mirror fromJson() below, one per field, with the configuration nested as its
        // own object and the extra parameters as another.
        JsonHelper.putObject(json, "configuration", config.toJson());
        JsonHelper.putString(json, "clientId", clientId);
        JsonHelper.putString(json, "responseType", responseType);
        JsonHelper.putString(json, "redirectUri", redirectUri.toString());
        JsonHelper.putOptionalString(json, "scope", scope);
        JsonHelper.putOptionalString(json, "state", state);
        JsonHelper.putOptionalString(json, "prompt", prompt);
        JsonHelper.putObject(json, "additionalParameters", JsonHelper.toJsonObject(additionalParameters));
        return json;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Rebuilds the configuration from its nested object first; getJSONObject throws JSONException
     * when that key is missing.
     */
    public static AuthorizationRequest fromJson(JSONObject json) throws JSONException {
        return new AuthorizationRequest(
                AuthorizationServiceConfiguration.fromJson(json.getJSONObject("configuration")),
                JsonHelper.getRequiredString(json, "clientId"),
                JsonHelper.getRequiredString(json, "responseType"),
                JsonHelper.getRequiredUri(json, "redirectUri"),
                JsonHelper.getOptionalString(json, "scope"),
                JsonHelper.getOptionalString(json, "state"),
                JsonHelper.getOptionalString(json, "prompt"),
                JsonHelper.getOptionalMap(json, "additionalParameters"));
    }

    public static AuthorizationRequest fromJson(String jsonString) throws JSONException {
        Preconditions.checkNotNull(jsonString, "json string cannot be null");
        return fromJson(new JSONObject(jsonString));
    }

    public static AuthorizationRequest fromJsonString(String jsonString) throws JSONException {
        return fromJson(jsonString);
    }

    public static final class Builder {
        private final AuthorizationServiceConfiguration config;
        private final String clientId;
        private final String responseType;
        private final Uri redirectUri;
        private String scope;
        /**
         * Every Builder draws its own state, and every build() of one Builder reuses it;
         * setState(null) drops the state parameter from toUri().
         */
        private String state = newState();
        private String prompt;
        /**
         * Starts empty, so toUri() adds no extra parameters unless setAdditionalParameters() was
         * called.
         */
        private Map<String, String> additionalParameters = new LinkedHashMap<>();

        public Builder(AuthorizationServiceConfiguration config, String clientId, String responseType, Uri redirectUri) {
            this.config = Preconditions.checkNotNull(config, "configuration cannot be null");
            this.clientId = Preconditions.checkNotEmpty(clientId, "client ID cannot be null or empty");
            this.responseType = Preconditions.checkNotEmpty(responseType, "expected response type cannot be null or empty");
            this.redirectUri = Preconditions.checkNotNull(redirectUri, "redirect URI cannot be null");
        }

        /**
         * scope and prompt stay null until set, and toUri() then leaves them out.
         */
        public Builder setScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public Builder setPrompt(String prompt) {
            this.prompt = prompt;
            return this;
        }

        public Builder setAdditionalParameters(Map<String, String> additionalParameters) {
            // Copied into a new LinkedHashMap, so later changes to the caller's map do not reach
            // the request, and the caller's iteration order is kept; a null map throws
            // NullPointerException.
            this.additionalParameters = new LinkedHashMap<>(additionalParameters);
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(config, clientId, responseType, redirectUri, scope, state, prompt,
                    additionalParameters);
        }

        /**
         * 16 random bytes give 22 characters of URL-safe Base64 (A-Z, a-z, 0-9, '-' and '_') with
         * no padding or line break, so the value needs no escaping in the query.
         */
        private static String newState() {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
    }
}
