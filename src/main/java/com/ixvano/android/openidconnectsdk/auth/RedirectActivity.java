/*
 * Receives a redirect URI and forwards it to the activity chosen by the last auth state recorded
 * on RpCookieAuthManager. If no activity matches, it sends an event instead, and it always
 * finishes itself.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.AppLogger;

public class RedirectActivity extends Activity {
	public static final String TAG = "RedirectActivity";
    @Override
    public void onCreate(Bundle savedInstanceState) {

		AppLogger.enter(TAG, "onCreate", this, savedInstanceState);
        super.onCreate(savedInstanceState);
		Intent nextIntent = null;

		// State 1 leads to AuthenticationActivity and state 2 to RpCookieAuthenticationActivity.
		// Any other value leaves nextIntent null.
		final int authState = RpCookieAuthManager.getLastAuthState();
		switch(authState){
		case 1:
			nextIntent = new Intent(this, AuthenticationActivity.class);
			break;

		case 2:
			nextIntent = new Intent(this, RpCookieAuthenticationActivity.class);
			break;

		default:
		    break;
        }

		if (nextIntent != null) {
			// The URI is kept in the static cachedUri as well as being set as the forwarded
			// intent's data.
			RpCookieAuthManager.cachedUri = getIntent().getData();
			nextIntent.setData(getIntent().getData());
			// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task and
			// delivers the intent to its onNewIntent.
			nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			AppLogger.debugArgs(TAG, "onCreate", nextIntent);
			startActivity(nextIntent);
		}else{
            EventSender.getInstance().send(this);
		}
		finish();

		AppLogger.exit(TAG, "onCreate", this);
    }
}
