package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Hands the redirect URI, which may be null, to AuthorizationActivity and finishes at
 * once so no screen is left behind.
 */
public class RedirectUriReceiverActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri redirectUri = intent.getData();
        final Intent authIntent = AuthorizationActivity.createResponseIntent(
                RedirectUriReceiverActivity.this,
                redirectUri);

        startActivity(authIntent);
        finish();
    }

}
