package com.ixvano.android.openidconnectsdk.auth;

import com.ixvano.android.oidcsdk.auth.DocomoIdReceiverBase;

/**
 * Receives the ID app's account broadcasts; its class name is what the SDK registers with the ID
 * app. DocomoIdReceiverBase hands each broadcast to IdAppServiceBridge.
 */
public class DocomoIdEventReceiver extends DocomoIdReceiverBase {
}
