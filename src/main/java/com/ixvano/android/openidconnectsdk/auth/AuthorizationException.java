/*
 * Describes a failed authorization as a type (general or OAuth), a numeric code, and the OAuth
 * error and description strings. The exception message is taken from the description, or else from
 * the error. Shared instances in the two nested classes name the known failures. fromUri() maps a
 * redirect's error parameter onto one of them to pick the type and code, and toJson() and
 * fromJson() carry all four fields through JSON.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonHelper;

/**
 * An error of the authorization flow: a general error of the SDK or an OAuth error that the
 * authorization server returned in the redirect ("error", "error_description").
 */
public class AuthorizationException extends Exception {

    public static final int TYPE_GENERAL_ERROR = 0;
    public static final int TYPE_OAUTH_AUTHORIZATION_ERROR = 1;

    public final int type;
    public final int code;
    public final String error;
    public final String errorDescription;

    public AuthorizationException(int type, int code, String error, String errorDescription) {
        // For OTHER both strings are null, so its message is null.
        super(errorDescription != null ? errorDescription : error);
        this.type = type;
        this.code = code;
        this.error = error;
        this.errorDescription = errorDescription;
    }

    /** OAuth errors of the authorization endpoint (RFC 6749 4.1.2.1) and the state check. */
    public static final class AuthorizationRequestErrors {
        public static final AuthorizationException INVALID_REQUEST = oauth(1000, "invalid_request");
        public static final AuthorizationException UNAUTHORIZED_CLIENT = oauth(1001, "unauthorized_client");
        public static final AuthorizationException ACCESS_DENIED = oauth(1002, "access_denied");
        public static final AuthorizationException UNSUPPORTED_RESPONSE_TYPE = oauth(1003, "unsupported_response_type");
        public static final AuthorizationException INVALID_SCOPE = oauth(1004, "invalid_scope");
        public static final AuthorizationException SERVER_ERROR = oauth(1005, "server_error");
        public static final AuthorizationException TEMPORARILY_UNAVAILABLE = oauth(1006, "temporarily_unavailable");
        public static final AuthorizationException OTHER = oauth(1008, null);
        public static final AuthorizationException STATE_MISMATCH = general(1009, "State mismatch");

        /**
         * Lists only the entries with a non-null error string, so ex.error.equals() below never
         * meets a null receiver; OTHER and STATE_MISMATCH stay out and are never matched by name.
         */
        private static final AuthorizationException[] ALL = {INVALID_REQUEST, UNAUTHORIZED_CLIENT,
                ACCESS_DENIED, UNSUPPORTED_RESPONSE_TYPE, INVALID_SCOPE, SERVER_ERROR, TEMPORARILY_UNAVAILABLE};

        /** The known error of that name, or OTHER. */
        public static AuthorizationException byString(String error) {
            for (AuthorizationException ex : ALL) {
                // A null or unknown error matches no entry and falls through to OTHER, code 1008.
                if (ex.error.equals(error)) {
                    return ex;
                }
            }
            return OTHER;
        }
    }

    /** Errors that the SDK itself detects while handling the redirect. */
    public static final class Errors {
        public static final AuthorizationException cancelled = general(1, "User cancelled flow");
        public static final AuthorizationException MISSING_RESPONSE = general(2, "No response");
        /**
         * The aliases are the same instances: NULL_RESPONSE == MISSING_RESPONSE, and
         * STATE_MISMATCH and invalidState are the general error with code 1009 from
         * AuthorizationRequestErrors.
         */
        public static final AuthorizationException NULL_RESPONSE = MISSING_RESPONSE;
        public static final AuthorizationException INVALID_RESPONSE = general(3, "Invalid response");
        public static final AuthorizationException ID_ERROR_RESPONSE = general(4, "ID app error response");
        public static final AuthorizationException dacError = general(5, "ID service error response");
        public static final AuthorizationException STATE_MISMATCH = AuthorizationRequestErrors.STATE_MISMATCH;
        public static final AuthorizationException invalidState = STATE_MISMATCH;
    }

    private static AuthorizationException oauth(int code, String error) {
        return new AuthorizationException(TYPE_OAUTH_AUTHORIZATION_ERROR, code, error, null);
    }

    private static AuthorizationException general(int code, String description) {
        return new AuthorizationException(TYPE_GENERAL_ERROR, code, null, description);
    }

    /** The OAuth error carried by a redirect URI's query. */
    public static AuthorizationException fromUri(Uri redirectUri) {
        String error = redirectUri.getQueryParameter("error");
        AuthorizationException base = AuthorizationRequestErrors.byString(error);
        // Builds a new exception that keeps the redirect's own strings. error=access_denied gives
        // type 1 and code 1002, while error=foo gives code 1008 with error "foo"; both carry
        // error_description when it is present.
        return new AuthorizationException(base.type, base.code, error,
                redirectUri.getQueryParameter("error_description"));
    }

    /**
     * Gives the same result as fromUri(), as does fromQueryParameters().
     */
    public static AuthorizationException fromOAuthRedirect(Uri redirectUri) {
        return fromUri(redirectUri);
    }

    public static AuthorizationException fromQueryParameters(Uri redirectUri) {
        return fromUri(redirectUri);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("code", code);
        } catch (JSONException ex) {
            // The names are constants, so the checked exception is rethrown unchecked instead of
            // being declared.
            throw new IllegalStateException(ex);
        }
        JsonHelper.putOptionalString(json, "error", error);
        JsonHelper.putOptionalString(json, "errorDescription", errorDescription);
        return json;
    }

    /**
     * type and code are required, because getInt throws JSONException when they are missing. The
     * result is always a new instance, never one of the shared constants, so compare it by code
     * and not by identity.
     */
    public static AuthorizationException fromJson(JSONObject json) throws JSONException {
        return new AuthorizationException(json.getInt("type"), json.getInt("code"),
                JsonHelper.getOptionalString(json, "error"),
                JsonHelper.getOptionalString(json, "errorDescription"));
    }
}
