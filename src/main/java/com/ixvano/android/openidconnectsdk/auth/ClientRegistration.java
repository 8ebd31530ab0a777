/*
 * Holds the client ID and secret that the authorization flow used, and stores them in, and
 * rebuilds them from, a JSONObject under "clientId" and "clientSecret", both read as optional.
 */
package com.ixvano.android.openidconnectsdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonHelper;

/**
 * The client credentials that the authorization flow used.
 */
public class ClientRegistration {
    public final String clientId;
    /**
     * Unlike clientId, this field is not final, so the secret can be replaced after construction.
     */
    public String clientSecret;

    public ClientRegistration(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonHelper.putOptionalString(json, "clientId", clientId);
        JsonHelper.putOptionalString(json, "clientSecret", clientSecret);
        return json;
    }

    public static ClientRegistration fromJson(JSONObject json) throws JSONException {
        return new ClientRegistration(JsonHelper.getOptionalString(json, "clientId"),
                JsonHelper.getOptionalString(json, "clientSecret"));
    }
}
