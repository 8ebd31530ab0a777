/*
 * Reacts to the system broadcast sent when this app's own package has been replaced by telling
 * RpCookieAuthManager that the update finished; other actions are only logged.
 */
package com.ixvano.android.openidconnectsdk.auth.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvano.android.openidconnectsdk.auth.RpCookieAuthManager;

import unnamed.AppLogger;

/**
 * @brief ブロードキャスト受信
 */
public class OpenidconnectsdkBroadcastReceiver extends BroadcastReceiver {
    /** 
     * ブロードキャスト受信時に呼ばれる。Replaceイベントのみ有効
     * @param context 送り元のコンテキスト
     * @param intent 受信したインテント
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.logStart("OpenidconnectsdkBroadcastReceiver", "onReceive", this, intent);
        try {
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                RpCookieAuthManager.getInstance(context).updateFinished();
            }
        } catch (Exception e) {
            // Failures are logged rather than thrown, so logEnd still runs and no exception leaves
            // onReceive.
            AppLogger.logException("OpenidconnectsdkBroadcastReceiver", "onReceive", this, e);
        }
        AppLogger.logEnd("OpenidconnectsdkBroadcastReceiver", "onReceive", this);
    }
}
