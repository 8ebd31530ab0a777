package com.ixvano.android.openidconnectsdk.auth;

/**
 * Outcome of an ID check by the ID app (OpenID, d-account ID). NO_CHECK (0) is reported when no
 * check took place.
 */
public enum CheckResult {
    NO_CHECK(0);

    private final int value;

    CheckResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
