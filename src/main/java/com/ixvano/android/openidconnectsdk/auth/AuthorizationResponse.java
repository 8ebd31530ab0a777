package com.ixvano.android.openidconnectsdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonHelper;

/**
 * A successful authorization redirect: the state it echoed and the authorization code it carried.
 */
public class AuthorizationResponse {
    public final String state;
    public final String authorizationCode;

    public AuthorizationResponse(String state, String authorizationCode) {
        this.state = state;
        this.authorizationCode = authorizationCode;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonHelper.putOptionalString(json, "state", state);
        JsonHelper.putOptionalString(json, "code", authorizationCode);
        return json;
    }

    public static AuthorizationResponse fromJson(JSONObject json) throws JSONException {
        return new AuthorizationResponse(JsonHelper.getOptionalString(json, "state"),
                JsonHelper.getOptionalString(json, "code"));
    }
}
