/*
 * Exercises RpCookieAuthManager's process-wide state and the OcspSupportHelper calls that use it.
 * The first two tests clear the singleton and the AuthStateStore's weak reference, so getInstance
 * builds fresh state. They then either apply an RP cookie authentication response or ask for a
 * refresh with no refresh token stored. The last test plants cookies in the platform CookieManager
 * and checks which domains verifyRpCookie accepts.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import unnamed.OcspSupportHelper;

/** An RP cookie authentication leaves the refresh token and OTP that later requests use. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RpCookieAuthManagerTest {

    @Test
    public void authenticationResponseKeepsRefreshTokenAndOtp() {
        // Clears both static holders so that state left by another test cannot make
        // hasRefreshToken true.
        RpCookieAuthManager.instance.set(null);
        RpCookieAuthManager.AuthStateStore.instanceRef.set(new java.lang.ref.WeakReference<>(null));
        RpCookieAuthManager manager = RpCookieAuthManager.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(manager.hasRefreshToken());

        manager.updateAfterRpCookieAuthentication(new RpCookieAuthenticationResponse("state", "refresh", "otp"));

        assertTrue(manager.hasRefreshToken());
        assertEquals("otp", RpCookieAuthManager.getRpOtp());
    }

    @Test
    public void refreshWithoutRefreshToken_answersParameterError() {
        RpCookieAuthManager.instance.set(null);
        RpCookieAuthManager.AuthStateStore.instanceRef.set(new java.lang.ref.WeakReference<>(null));
        List<Integer> results = new ArrayList<>();

        // With no refresh token stored, the callback must receive exactly one value, -13006.
        OcspSupportHelper.getInstance(RuntimeEnvironment.getApplication()).refreshRpCookieOtp(null, results::add);

        assertEquals(List.of(-13006), results);
    }

    @Test
    public void verifyRpCookie_listsDomainsHoldingAWellFormedRpCookie() {
        CookieManager cookies = CookieManager.getInstance();
        // Only good.example holds a g_smt_pasrp cookie of 87 characters; short.example's is one
        // character shorter and other.example uses another cookie name, so both are left out.
        cookies.setCookie("https://good.example/", "g_smt_pasrp=" + "a".repeat(87));
        cookies.setCookie("https://short.example/", "g_smt_pasrp=" + "a".repeat(86));
        cookies.setCookie("https://other.example/", "session=" + "a".repeat(87));

        List<String> valid = OcspSupportHelper.getInstance(RuntimeEnvironment.getApplication())
                .verifyRpCookie(new String[] {"good.example", "short.example", "other.example"});

        assertEquals(List.of("good.example"), valid);
    }
}
