/*
 * Runs the RP-cookie one-time-password flow without the ID app. Setup registers a software RSA
 * generator under the AndroidKeyStore provider name and marks the network as having internet.
 * OcspSupportHelper.getOtpWithoutIdApp starts RpCookieAuthenticationActivity for a result; the
 * test builds that screen from the started intent and waits while worker threads build the request
 * and check the certificate. It then expects AuthWebViewActivity to be started with the request
 * URI, and a denial redirect forwarded through RedirectActivity must make the screen finish with
 * 1002. Other tests cover a relaunch from saved state, the action bar after rotation, and requests
 * refused in onCreate.
 */
package com.ixvano.android.openidconnectsdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import unnamed.OcspSupportHelper;

/**
 * An RP-cookie one-time password asked for without the ID app opens the sign-in page in the
 * SDK's WebView; the sign-in service is not rebuilt, so its answer here is a refusal redirect.
 */
@RunWith(RobolectricTestRunner.class)
public class RpCookieAuthenticationActivityTest {
    /**
     * Fixed endpoint for the tests that hold no local server open.
     */
    private static final String ENDPOINT = "https://127.0.0.1:9/auth";
    /**
     * Redirect URI that the manifest must route to RedirectActivity, as checked with
     * resolveActivity.
     */
    private static final String REDIRECT = "https://redirect.login.example/cb";
    private Application app;

    /** The device key store, which Robolectric lacks: software RSA keys under its name. */
    public static class SoftwareKeys extends KeyPairGeneratorSpi {
        /**
         * Both initialize overloads ignore their arguments, so any key size or spec asked for
         * yields the 1024-bit RSA pair built below.
         */
        @Override
        public void initialize(int keySize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // addProvider appends the added provider last, so this lookup is answered by a
                // provider ahead of it and does not come back to SoftwareKeys; a checked failure
                // is rethrown unchecked because generateKeyPair declares none.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                return generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Before
    public void deviceWithNetworkAndKeyStore() {
        app = RuntimeEnvironment.getApplication();
        // Anonymous subclass because Provider's constructor is protected; the KeyPairGenerator.RSA
        // entry maps that algorithm to SoftwareKeys by class name.
        Provider keyStore = new Provider("AndroidKeyStore", "1", "test key store") { };
        keyStore.put("KeyPairGenerator.RSA", SoftwareKeys.class.getName());
        Security.addProvider(keyStore);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @After
    public void removeKeyStore() {
        // Removes the provider by name so that the next test's addProvider is not ignored, since
        // addProvider returns -1 without adding when a provider of that name is already installed.
        Security.removeProvider("AndroidKeyStore");
    }

    /**
     * In the host's order, with the phone turned while the screen checks the page's certificate (a
     * sign-in server slow to answer): the page opens and covers the screen (paused, stopped), the
     * redirect brings it back (restart, new intent, resume).
     */
    @Test
    public void otpWithoutIdApp_opensSignInPageAndReturnsTheRefusal() throws Exception {
        // Port 0 picks a free port; nothing is accepted until after the rotation, so the
        // certificate check stays pending through it.
        ServerSocket slowServer = new ServerSocket(0);
        String endpoint = "https://127.0.0.1:" + slowServer.getLocalPort() + "/auth";
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        OcspSupportHelper.getInstance(app).getOtpWithoutIdApp(caller, 7, new OcspSupportHelper.RpCookieOtpNoIdAppRequest(
                REDIRECT, "https://auth.example/level", null, null, null, null, endpoint));
        // Request code 7 must come back on the caller's for-result start record.
        assertEquals(7, shadowOf(caller).getNextStartedActivityForResult().requestCode);
        // The start is recorded both as a for-result start and as a plain start; each is read
        // once, and the plain one builds the screen.
        Intent start = shadowOf(caller).getNextStartedActivity();
        ActivityController<RpCookieAuthenticationActivity> auth =
                Robolectric.buildActivity(RpCookieAuthenticationActivity.class, start).setup();
        // authStarted is read directly; waiting for it to become true makes the rotation land
        // while the check is running, not before it begins.
        for (int i = 0; i < 100 && !auth.get().authStarted; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RuntimeEnvironment.setQualifiers("+land");
        auth.configurationChange();
        slowServer.accept().close(); // the check ends (no certificate: a request error, taken as not revoked)
        slowServer.close();

        // awaitStart polls the main looper until the page start appears.
        Intent page = awaitStart(auth.get());
        assertFalse(auth.get().isFinishing());
        assertEquals(AuthWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page gets the request as a requestUri string extra, not as intent data; it must
        // target the socket's endpoint and carry redirect_uri and a publickey parameter.
        Uri request = Uri.parse(page.getStringExtra("requestUri"));
        assertTrue(request.toString().startsWith(endpoint + "?"));
        assertEquals(REDIRECT, request.getQueryParameter("redirect_uri"));
        assertNotNull(request.getQueryParameter("publickey"));

        auth.pause().stop();
        // The redirect echoes the request's state, so it matches the screen's pending request.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT + "?error=access_denied&state="
                + request.getQueryParameter("state")));
        // The manifest must route the redirect URI to RedirectActivity, which the test then runs
        // itself.
        assertEquals(RedirectActivity.class.getName(),
                app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        RedirectActivity redirectActivity = Robolectric.buildActivity(RedirectActivity.class, redirect).setup().get();
        // The intent that RedirectActivity starts reaches the stopped screen through restart,
        // newIntent and resume, in the host's order.
        auth.restart().newIntent(shadowOf(redirectActivity).getNextStartedActivity()).resume();
        awaitFinish(auth.get());

        assertEquals(1002, shadowOf(auth.get()).getResultIntent().getIntExtra("result", 0));
        // A refused sign-in must not leave a refresh token on the manager.
        assertFalse(RpCookieAuthManager.getInstance(app).hasRefreshToken());
    }

    /**
     * In the host's order: the sign-in page covers the SDK's screen (paused, stopped, its state
     * saved); the host ends the app's process while the page shows, so the screen behind is
     * relaunched from its saved state when the redirect brings it back.
     */
    @Test
    public void otpWithoutIdApp_screenRelaunchedBehindThePage_stillAnswers() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        OcspSupportHelper.getInstance(app).getOtpWithoutIdApp(caller, 7, new OcspSupportHelper.RpCookieOtpNoIdAppRequest(
                REDIRECT, "https://auth.example/level", null, null, null, null, ENDPOINT));
        shadowOf(caller).getNextStartedActivityForResult();
        Intent start = shadowOf(caller).getNextStartedActivity();
        ActivityController<RpCookieAuthenticationActivity> auth =
                Robolectric.buildActivity(RpCookieAuthenticationActivity.class, start).setup();
        // Only the page start is awaited; its requestUri gives the state that the redirect must
        // echo.
        Uri request = Uri.parse(awaitStart(auth.get()).getStringExtra("requestUri"));
        Bundle saved = new Bundle();
        // The state is saved before destroy, as when the process ends behind the page; saved is
        // all the relaunched screen receives.
        auth.pause().stop().saveInstanceState(saved).destroy();

        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT + "?error=access_denied&state="
                + request.getQueryParameter("state")));
        RedirectActivity redirectActivity = Robolectric.buildActivity(RedirectActivity.class, redirect).setup().get();
        // A new controller is built from the same start intent and created with the saved bundle,
        // as the system relaunches it.
        ActivityController<RpCookieAuthenticationActivity> relaunched =
                Robolectric.buildActivity(RpCookieAuthenticationActivity.class, start).create(saved);
        if (!relaunched.get().isFinishing()) { // a screen that finishes in onCreate is not started
            // The remaining steps follow the relaunch order: start, restore, postCreate, then the
            // redirect as a new intent, and resume.
            relaunched.start().restoreInstanceState(saved).postCreate(saved)
                    .newIntent(shadowOf(redirectActivity).getNextStartedActivity()).resume();
        }
        // Whichever branch ran, the screen must end up finishing with 1002.
        awaitFinish(relaunched.get());

        assertEquals(1002, shadowOf(relaunched.get()).getResultIntent().getIntExtra("result", 0));
    }

    /** The caller asked for the sign-in page without its action bar (start option 2); the phone is turned. */
    @Test
    public void signInPageTurned_keepsTheActionBarHidden() {
        // hideActionBar true is the option under test; requestUri and redirectUri give the page
        // what it needs to open.
        Intent page = new Intent(app, AuthWebViewActivity.class).putExtra("requestUri", ENDPOINT + "?state=s")
                .putExtra("redirectUri", REDIRECT).putExtra("hideActionBar", true);
        ActivityController<AuthWebViewActivity> web = Robolectric.buildActivity(AuthWebViewActivity.class, page).setup();
        assertFalse(web.get().getActionBar().isShowing());
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange either recreates the activity or delivers onConfigurationChanged; in
        // both cases the action bar must stay hidden.
        web.configurationChange();
        assertFalse(web.get().getActionBar().isShowing());
    }

    @Test
    public void requestChecks_refuseBeforeAnyPageOpens() {
        // Three requests that must be refused in onCreate: one with its eighth argument set to
        // ab-1, one whose endpoint is plain http, and one with flags 1 | 4 combined. Both -1
        // answers are told apart by the manager's error code, -103 and -104.
        assertEquals(-1, startWith(new OcspSupportHelper.RpCookieOtpRequest(REDIRECT, "https://auth.example/level",
                null, null, null, null, null, "ab-1", 0)));
        assertEquals(-103, RpCookieAuthManager.getInstance(app).getErrorCode());
        // A plain http authorization endpoint gets -1014 directly in the result.
        assertEquals(-1014, startWith(new OcspSupportHelper.RpCookieOtpRequest(REDIRECT, "https://auth.example/level",
                null, null, null, null, "http://auth.example/auth", null, 0)));
        assertEquals(-1, startWith(new OcspSupportHelper.RpCookieOtpRequest(REDIRECT, "https://auth.example/level",
                null, null, null, null, null, null, 1 | 4)));
        assertEquals(-104, RpCookieAuthManager.getInstance(app).getErrorCode());
    }

    /**
     * Builds the start intent the way callers do and runs only onCreate, because each request here
     * is refused there; returns the result extra.
     */
    private int startWith(OcspSupportHelper.RpCookieOtpRequest request) {
        Intent intent = RpCookieAuthenticationActivity.createStartForResultIntent(app, request);
        Activity activity = Robolectric.buildActivity(RpCookieAuthenticationActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getIntExtra("result", 0);
    }

    /** The request is built and the certificate checked on worker threads. */
    private static Intent awaitStart(Activity activity) throws InterruptedException {
        Intent next = null;
        // Up to 100 rounds of 50 ms; each round idles the main looper so that results posted by
        // worker threads run before the next started activity is read.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("no page opened", next);
        return next;
    }

    private static void awaitFinish(Activity activity) throws InterruptedException {
        // Same polling as awaitStart, ending when the screen finishes; the assert makes a timeout
        // fail here rather than at the result check.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }
}
