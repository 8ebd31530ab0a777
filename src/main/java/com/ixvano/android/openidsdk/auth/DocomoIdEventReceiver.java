/*
 * Receives broadcasts and only logs each one, doing no further work.
 */
package com.ixvano.android.openidsdk.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.DebugLog;

public class DocomoIdEventReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.log("onReceive");
    }
}
