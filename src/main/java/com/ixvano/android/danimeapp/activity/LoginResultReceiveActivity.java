package com.ixvano.android.danimeapp.activity;

import android.content.Intent;

import unnamed.LoginManager;

/**
 * Base of the screens from which a login can be started; the login flow runs on top of one of
 * these and returns its result to it.
 */
public abstract class LoginResultReceiveActivity extends BaseActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!LoginManager.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
