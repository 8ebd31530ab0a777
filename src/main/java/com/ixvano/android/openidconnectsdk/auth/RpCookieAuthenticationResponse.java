package com.ixvano.android.openidconnectsdk.auth;

import android.net.Uri;

import unnamed.AppLogger;
import unnamed.Preconditions;

/**
 * Holds the state, token and rpotp values, normally filled from a redirect URI through the
 * builder's fromUri.
 */
public class RpCookieAuthenticationResponse {
    public static final String TAG = "l";

    /**
     * The token of the response.
     */
    public final String token;

    /**
     * The state from the corresponding request.
     */
    public final String state;

    /**
     * The rpotp value of the response.
     */
    public final String rpOtp;


    /**
     * Stores the values as given, with no checks. Only the builder's setters run checks.
     */
    public RpCookieAuthenticationResponse(String state, String token, String rpOtp) {
        AppLogger.logConstructor(TAG, "RPCookieAuthenticationResponse", this, state, token, rpOtp);
        this.state = state;
        this.token = token;
        this.rpOtp = rpOtp;
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Returns the rpotp value of the response.
     */
    public String getRpOtp() {
        final String methodName = "getRpOtp";
        AppLogger.logEnter(TAG, methodName, this);
        AppLogger.logExit(TAG, methodName, this, this.rpOtp);
        return this.rpOtp;
    }

    /**
     * Returns the state from the corresponding request.
     */
    public String getState() {
        final String methodName = "getState";
        AppLogger.logEnter(TAG, methodName, this);
        AppLogger.logExit(TAG, methodName, this, this.state);
        return this.state;
    }

    /**
     * Returns the token of the response.
     *
     * @return String The token
     */
    public String getToken() {
        final String methodName = "getToken";
        AppLogger.logEnter(TAG, methodName, this);
        AppLogger.logExit(TAG, methodName, this, this.token);
        return this.token;
    }

    public static final class RpCookieAuthenticationResponseBuilder {
        public String state;
        public String token;
        public String rpOtp;

        /**
         * Create a RPCookieAuthenticationResponseBuilder with no values set.
         */
        public RpCookieAuthenticationResponseBuilder() {
        }

        /**
         * Create a new RPCookieAuthenticationResponse
         */
        public RpCookieAuthenticationResponse build() {
            // Performs no checks of its own; any field whose setter was never called is null in
            // the result.
            AppLogger.logEnter(TAG, "build", this);
            RpCookieAuthenticationResponse rpCookieAuthenticationResponse =
                    new RpCookieAuthenticationResponse(this.state, this.token, this.rpOtp);
            AppLogger.logExit(TAG, "build", this, rpCookieAuthenticationResponse);
            return rpCookieAuthenticationResponse;
        }

        /**
         * Reads the state, token and rpotp query parameters from the given redirect Uri.
         *
         * @param redirectUri redirect Uri.
         */
        public RpCookieAuthenticationResponseBuilder fromUri(Uri redirectUri) {
            AppLogger.logEnterWithArgs(TAG, "fromUri", this, redirectUri);
            // getQueryParameter returns the decoded first value, or null when the parameter is
            // absent. The checks run in the order state, token, rpotp, so if one throws, the later
            // fields stay unset.
            setState(redirectUri.getQueryParameter("state"));
            setToken(redirectUri.getQueryParameter("token"));
            setRpOtp(redirectUri.getQueryParameter("rpotp"));
            AppLogger.logExit(TAG, "fromUri", this, this);
            return this;
        }

        /**
         * Sets the rpotp value.
         *
         * @param rpOtp The rpotp value.
         */
        public RpCookieAuthenticationResponseBuilder setRpOtp(String rpOtp) {
            AppLogger.logEnterWithArgs(TAG, "setRPOtp", this, rpOtp);
            // The original argument is stored, not the check's return value. setState and setToken
            // work the same way.
            Preconditions.checkNotEmpty(rpOtp, "authorizationCode must not be empty");
            this.rpOtp = rpOtp;
            AppLogger.logExit(TAG, "setToken", this, this);
            return this;
        }

        /**
         * Sets the state returned with the response.
         *
         * @param state The state parameter.
         */
        public RpCookieAuthenticationResponseBuilder setState(String state) {
            AppLogger.logEnterWithArgs(TAG, "setState", this, state);
            Preconditions.checkNotEmpty(state, "state must not be empty");
            this.state = state;
            AppLogger.logExit(TAG, "setState", this, this);
            return this;
        }

        /**
         * Sets the token returned with the response.
         *
         * @param token The token.
         */
        public RpCookieAuthenticationResponseBuilder setToken(String token) {
            AppLogger.logEnterWithArgs(TAG, "setToken", this, token);
            Preconditions.checkNotEmpty(token, "token must not be empty");
            this.token = token;
            AppLogger.logExit(TAG, "setToken", this, this);
            return this;
        }
    }
}
