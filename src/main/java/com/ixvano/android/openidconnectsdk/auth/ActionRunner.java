/*
 * Holds one OIDC session's configuration, client registration, last authorization response and
 * last error, and turns them into one JSON string and back. Callers feed each outcome of an
 * authorization through update(). A success there clears the error field, while the last response
 * outlives later errors. toJson() and fromJson() use the same four keys, leaving out or skipping
 * any that are null or absent.
 */
package com.ixvano.android.openidconnectsdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonHelper;

/**
 * The OIDC authorization state kept by RpCookieAuthManager.AuthStateStore: the last authorization
 * response or the error that replaced it, and the client registration.
 */
public class ActionRunner {
    private AuthorizationResponse lastAuthorizationResponse;
    private AuthorizationException authorizationException;
    /**
     * Set only by fromJson(), since no setter exists, so setClientSecret() has nothing to change
     * until a stored state has been read.
     */
    private ClientRegistration clientRegistration;
    private AuthorizationServiceConfiguration configuration;

    public AuthorizationServiceConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(AuthorizationServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    public AuthorizationResponse getLastAuthorizationResponse() {
        return lastAuthorizationResponse;
    }

    public AuthorizationException getAuthorizationException() {
        return authorizationException;
    }

    public ClientRegistration getClientRegistration() {
        return clientRegistration;
    }

    public void setClientSecret(String clientSecret) {
        if (clientRegistration != null) {
            // Writes into the registration object itself, so a reference taken earlier from
            // getClientRegistration() sees the new secret; with no registration the call does
            // nothing.
            clientRegistration.clientSecret = clientSecret;
        }
    }

    /** A response replaces the last error; an error keeps the last response. */
    public void update(AuthorizationResponse response, AuthorizationException ex) {
        // Example: response A then error E leaves both A and E; a later response B leaves B and no
        // error.
        if (ex != null) {
            authorizationException = ex;
        } else {
            lastAuthorizationResponse = response;
            authorizationException = null;
        }
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        if (lastAuthorizationResponse != null) {
            JsonHelper.putObject(json, "lastAuthorizationResponse", lastAuthorizationResponse.toJson());
        }
        if (authorizationException != null) {
            JsonHelper.putObject(json, "authorizationException", authorizationException.toJson());
        }
        if (clientRegistration != null) {
            JsonHelper.putObject(json, "clientRegistration", clientRegistration.toJson());
        }
        if (configuration != null) {
            JsonHelper.putObject(json, "configuration", configuration.toJson());
        }
        return json.toString();
    }

    public static ActionRunner fromJson(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        ActionRunner state = new ActionRunner();
        // A key missing from the JSON leaves its field null, matching toJson(), which omits null
        // fields; a key that is present but not an object makes getJSONObject throw JSONException.
        if (json.has("lastAuthorizationResponse")) {
            state.lastAuthorizationResponse = AuthorizationResponse.fromJson(json.getJSONObject("lastAuthorizationResponse"));
        }
        if (json.has("authorizationException")) {
            state.authorizationException = AuthorizationException.fromJson(json.getJSONObject("authorizationException"));
        }
        if (json.has("clientRegistration")) {
            state.clientRegistration = ClientRegistration.fromJson(json.getJSONObject("clientRegistration"));
        }
        if (json.has("configuration")) {
            state.configuration = AuthorizationServiceConfiguration.fromJson(json.getJSONObject("configuration"));
        }
        return state;
    }
}
