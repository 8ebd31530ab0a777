/*
 * Wraps a Custom Tabs launch. On its first resume it starts the tab intent it received once. When
 * launch() brings it back with a redirect URI, it broadcasts that URI locally and finishes.
 * Returning without a URI after the tab started is reported as a cancel. Both fields survive
 * recreation through saved state, so a recreated instance does not relaunch the tab.
 */
package com.ixvano.android.openidsdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import unnamed.DebugLog;
import unnamed.Logger;

public class CustomTabsAuthActivity extends Activity {

    public static final String TAG = "CustomTabsAuthActivity";

    public Intent customTabsIntent;

    public boolean customTabsStarted = false;

    public static void launch(Context context, Uri redirectUri) {
        Intent intent = new Intent(context, CustomTabsAuthActivity.class);
        intent.setData(redirectUri);
        // An instance already on top receives onNewIntent instead of a new copy, and activities
        // stacked above it in the task are removed.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            DebugLog.log("restore");
            customTabsIntent = extractParcelable(savedInstanceState, "customTabsIntent", Intent.class);
            customTabsStarted = savedInstanceState.getBoolean("customTabsStarted", false);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                customTabsIntent = extractParcelableExtra(intent, "customTabsIntent", Intent.class);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        DebugLog.log("called.");
        super.onNewIntent(intent);
        // onResume follows onNewIntent and reads getIntent, so the new redirect data must replace
        // the old intent here.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        DebugLog.log("called.");
        super.onResume();
        Uri responseUri = getIntent().getData();
        // A URI in the intent data means the redirect arrived.
        if (responseUri != null) {
            sendResultBroadcast(responseUri.toString());
            finish();
        } else {
            if (!customTabsStarted) {
                if (customTabsIntent == null) {
                    DebugLog.log("mCustomTabsIntent is null.");
                    finish();
                } else {
                    DebugLog.log("start custom tabs.");
                    startActivity(customTabsIntent);
                    // Set after starting, so the next resume without a URI counts as a return from
                    // the tab.
                    customTabsStarted = true;
                }
            } else {
                // Returned from the browser without a response: treat as cancel.
                sendCancelBroadcast();
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("customTabsStarted", this.customTabsStarted);
        outState.putParcelable("customTabsIntent", this.customTabsIntent);
    }

    public static <T extends Parcelable>
    T extractParcelableExtra(Intent intent, String name, Class<T> clazz) {

        Logger.enter(TAG, "getParcelableExtraWrapper", null, intent, name, clazz);

        Parcelable extra = intent.getParcelableExtra(name);
        // A missing extra and a wrong-typed extra both become null, so clazz.cast always receives
        // null or a matching object.
        if (extra == null || !clazz.isInstance(extra)) {
            extra = null;
        }

        Logger.exit(TAG, "getParcelableExtraWrapper", null, extra);

        return clazz.cast(extra);
    }


    public static <T extends Parcelable>
    T extractParcelable(Bundle bundle, String key, Class<T> clazz) {

        Logger.enter(TAG, "getParcelableWrapper", null, bundle, key, clazz);

        T ret = bundle.getParcelable(key);
        // As in extractParcelableExtra, a stored value of another type yields null.
        if(ret != null && !clazz.isInstance(ret)){
            ret = null;
        }

        Logger.exit(TAG, "getParcelableWrapper", null, ret);

        return ret;
    }


    public final void sendResultBroadcast(final String responseUri) {
        DebugLog.log("called.");
        // The same action serves both result and cancel; receivers tell them apart by which extra
        // is present.
        Intent intent = new Intent("com.ixvano.android.openidsdk.auth.action.CUSTOMTAB_RESULT");
        intent.putExtra("com.ixvano.android.openidsdk.auth.RESPONSE_URI", responseUri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    public final void sendCancelBroadcast() {
        DebugLog.log("called.");
        Intent intent = new Intent("com.ixvano.android.openidsdk.auth.action.CUSTOMTAB_RESULT");
        intent.putExtra("com.ixvano.android.openidsdk.auth.USER_CANCELED", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
