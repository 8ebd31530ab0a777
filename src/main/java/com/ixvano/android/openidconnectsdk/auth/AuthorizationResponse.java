/*
 * Carries the state and authorization code of an authorization redirect. The Builder takes the
 * redirect Uri and reads both values from its query. toJson and fromJson store and restore them
 * under the keys "state" and "code", so a response can be kept as JSON and rebuilt unchanged.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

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

    /** Reads a redirect of the given request. */
    public static final class Builder {
        private final AuthorizationRequest request;
        private Uri uri;

        public Builder(AuthorizationRequest request) {
            this.request = request;
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder fromUri(Uri uri) {
            return setUri(uri);
        }

        /**
         * Needs setUri or fromUri first, or uri is null and this throws NullPointerException. A
         * query parameter the redirect lacks comes back as null from getQueryParameter, so the
         * response can hold null state or code.
         */
        public AuthorizationResponse build() {
            return new AuthorizationResponse(uri.getQueryParameter("state"), uri.getQueryParameter("code"));
        }
    }
}
