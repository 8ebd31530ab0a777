/*
 * Holds the authorization server's endpoints with the issuer, client secret, authType and
 * serviceKey, and turns them into, and back from, a JSONObject. toJson writes each Uri as its
 * string and authType as a decimal string. fromJson reads the same keys and parses the strings
 * back, reading authorizationEndpoint and authType as required and the other members as optional.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonHelper;

/**
 * The authorization server's endpoints, and how the ID app takes part (authType, serviceKey).
 */
public class AuthorizationServiceConfiguration {
    public final Uri authorizationEndpoint;
    public final Uri tokenEndpoint;
    public final Uri userInfoEndpoint;
    public final String issuer;
    public final String clientSecret;
    public final int authType;
    public final String serviceKey;

    public AuthorizationServiceConfiguration(Uri authorizationEndpoint, Uri tokenEndpoint, Uri userInfoEndpoint,
                                             String issuer, String clientSecret, int authType, String serviceKey) {
        this.authorizationEndpoint = authorizationEndpoint;
        this.tokenEndpoint = tokenEndpoint;
        this.userInfoEndpoint = userInfoEndpoint;
        this.issuer = issuer;
        this.clientSecret = clientSecret;
        this.authType = authType;
        this.serviceKey = serviceKey;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // authorizationEndpoint is the one Uri converted without a null check, so it must be set
        // before toJson is called.
        JsonHelper.putString(json, "authorizationEndpoint", authorizationEndpoint.toString());
        JsonHelper.putOptionalString(json, "tokenEndpoint", tokenEndpoint == null ? null : tokenEndpoint.toString());
        JsonHelper.putOptionalString(json, "userInfoEndpoint", userInfoEndpoint == null ? null : userInfoEndpoint.toString());
        JsonHelper.putOptionalString(json, "issuer", issuer);
        JsonHelper.putOptionalString(json, "clientSecret", clientSecret);
        // Kept as text: an authType of 2 is written as "2" and turned back into 2 by
        // Integer.parseInt in fromJson, which throws NumberFormatException if the stored text is
        // no integer.
        JsonHelper.putString(json, "authType", String.valueOf(authType));
        JsonHelper.putOptionalString(json, "serviceKey", serviceKey);
        return json;
    }

    public static AuthorizationServiceConfiguration fromJson(JSONObject json) throws JSONException {
        // The optional endpoints are read as strings first, so an absent one stays null instead of
        // reaching Uri.parse.
        String token = JsonHelper.getOptionalString(json, "tokenEndpoint");
        String userInfo = JsonHelper.getOptionalString(json, "userInfoEndpoint");
        return new AuthorizationServiceConfiguration(
                JsonHelper.getRequiredUri(json, "authorizationEndpoint"),
                token == null ? null : Uri.parse(token),
                userInfo == null ? null : Uri.parse(userInfo),
                JsonHelper.getOptionalString(json, "issuer"),
                JsonHelper.getOptionalString(json, "clientSecret"),
                Integer.parseInt(JsonHelper.getRequiredString(json, "authType")),
                JsonHelper.getOptionalString(json, "serviceKey"));
    }
}
