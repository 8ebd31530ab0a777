/*
 * Starts OIDCGetOneTimeTokenActivity with only a service key, on a plain Application with no ID
 * app installed. Setup alone must make it finish with RESULT_OK, errorCode -8000 and an empty
 * one_time_token_key.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** Asking for a one-time token without the ID app installed ends with its own error code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OIDCGetOneTimeTokenActivityTest {

    @Test
    public void withoutIdApp_finishesWithNotInstalledAndEmptyToken() {
        // SERVICE_KEY is the only extra, so the screen must reach the not-installed answer without
        // anything else.
        Intent intent = new Intent().putExtra("SERVICE_KEY", "service-key");
        ActivityController<OIDCGetOneTimeTokenActivity> controller =
                Robolectric.buildActivity(OIDCGetOneTimeTokenActivity.class, intent).setup();
        OIDCGetOneTimeTokenActivity activity = controller.get();

        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(-8000, shadow.getResultIntent().getIntExtra("errorCode", 0));
        // The token extra must be present as an empty string, so getStringExtra returns "" instead
        // of null.
        assertEquals("", shadow.getResultIntent().getStringExtra("one_time_token_key"));
    }
}
