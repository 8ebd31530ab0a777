package com.ixvano.android.openidconnectsdk.auth;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** G7: an RP cookie authentication leaves the refresh token and OTP that later requests use. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RpCookieAuthManagerTest {

    @Test
    public void authenticationResponseKeepsRefreshTokenAndOtp() {
        RpCookieAuthManager.instance.set(null);
        RpCookieAuthManager.AuthStateStore.instanceRef.set(new java.lang.ref.WeakReference<>(null));
        RpCookieAuthManager manager = RpCookieAuthManager.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(manager.hasRefreshToken());

        manager.updateAfterRpCookieAuthentication(new RpCookieAuthenticationResponse("state", "refresh", "otp"));

        assertTrue(manager.hasRefreshToken());
        assertEquals("otp", RpCookieAuthManager.getRpOtp());
    }
}
