/*
 * Forwards the redirect URI it was opened with to CustomTabsAuthActivity, which reports it, then
 * finishes at once without showing anything.
 */
package com.ixvano.android.openidsdk.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import unnamed.DebugLog;

public class RedirectActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.log("called.");
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        CustomTabsAuthActivity.launch(this, uri);

        finish();
    }
}
