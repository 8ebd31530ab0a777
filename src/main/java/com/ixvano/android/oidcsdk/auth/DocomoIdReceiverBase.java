/*
 * Abstract receiver whose onReceive hands each received intent to the IdAppServiceBridge
 * singleton, but only once that bridge already exists; broadcasts arriving earlier are dropped.
 */
package com.ixvano.android.oidcsdk.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.IdAppServiceBridge;

/**
 * IDアプリからの出力のBroadcastReceiver
 *
 */
public abstract class DocomoIdReceiverBase extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!IdAppServiceBridge.isInstanceCreated())
        {
            return; // 未初期化なら不要
        }

        IdAppServiceBridge dacHelper = IdAppServiceBridge.getInstance(context);
        dacHelper.onReceive(intent);
    }
}
