package com.ixvano.android.openidconnectsdk.auth;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import unnamed.IdAppServiceBridge;
import unnamed.OcspSupportHelper;

/** G8: once the SDK has started, an ID-app broadcast reaches IdAppServiceBridge, which keeps only valid flags. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocomoIdEventReceiverTest {

    @Test
    public void setDefaultBroadcastIsHandedToTheBridge() {
        Context context = RuntimeEnvironment.getApplication();
        IdAppServiceBridge.INSTANCE.set(null);
        OcspSupportHelper.instanceRef.set(null);
        OcspSupportHelper.getInstance(context); // the SDK's start creates the bridge
        Intent valid = new Intent("com.ixvano.android.idmanager.action.DOCOMOID_SET_DEFAULT").putExtra("CALLER_FLAG", 1);
        Intent invalid = new Intent("com.ixvano.android.idmanager.action.DOCOMOID_SET_DEFAULT").putExtra("CALLER_FLAG", 7);

        new DocomoIdEventReceiver().onReceive(context, valid);
        new DocomoIdEventReceiver().onReceive(context, invalid);

        assertNull(valid.getAction());
        assertEquals(1, valid.getIntExtra("CALLER_FLAG", -1));
        assertFalse(invalid.hasExtra("CALLER_FLAG"));
    }
}
