package com.ixvano.android.danimeapp.activity;

/**
 * Base of the screens from which a login can be started; the login flow runs on top of one of
 * these and returns its result to it.
 */
public abstract class LoginResultReceiveActivity extends BaseActivity {
}
