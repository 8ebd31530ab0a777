/*
 * Drives the OIDC authorisation screens under Robolectric and checks the result extras they finish
 * with. The browser test marks the active network as having internet and installs a browser
 * package record. It points the authorization endpoint at a local ServerSocket that answers only
 * when the test accepts, so lifecycle steps and a rotation happen while the screen still waits on
 * background work. It then polls the main looper until a VIEW intent appears and feeds a denial
 * redirect back through RedirectUriReceiverActivity. The ID app test only waits for the screen to
 * finish on its own.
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * OIDC authorisation opens the authorisation endpoint in Custom Tabs and takes the redirect
 * back (in the host's order: the tab covers the screen, which is stopped, then restarted); the
 * sign-in service is not rebuilt, so its answer is a refusal. Through the ID app, the answer is
 * that the ID app is not installed.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {
    /**
     * Base for every endpoint extra that request() sets; the browser test overrides only
     * authorizationEndpointUri with its socket's port.
     */
    private static final String SERVER = "https://127.0.0.1:9";
    private static final String REDIRECT = "https://rp.example/cb";

    /**
     * Builds a start intent with issuer, client id, redirect, scope and the three endpoint URIs
     * under SERVER; putExtra returns the same Intent, so callers chain more putExtra calls to add
     * extras or replace one, as the browser test does with authorizationEndpointUri.
     */
    private static Intent request(Class<? extends Activity> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("issuer", SERVER + "/")
                .putExtra("clientId", "app").putExtra("redirectUri", REDIRECT).putExtra("scope", "openid")
                .putExtra("authorizationEndpointUri", SERVER + "/authorize").putExtra("tokenEndpointUri", SERVER + "/token")
                .putExtra("userInfoEndpointUri", SERVER + "/userinfo");
    }

    @Test
    public void browserAuthorization_opensEndpointAndReturnsTheRefusal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Gives the active network the INTERNET capability, so a connectivity query made through
        // ConnectivityManager sees a usable network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Registers a package with a name, version and ApplicationInfo in the shadow package
        // manager, so the screen finds an installed browser package.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "120.0.6099.43";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        shadowOf(app.getPackageManager()).installPackage(chrome);

        // Port 0 lets the system pick a free port; nothing is accepted until the test calls
        // accept, so a handshake against it gets no reply and the screen's certificate check stays
        // pending through the lifecycle and rotation steps.
        ServerSocket slowServer = new ServerSocket(0);
        String endpoint = "https://127.0.0.1:" + slowServer.getLocalPort() + "/authorize";
        ActivityController<AuthorizationActivity> auth = Robolectric.buildActivity(AuthorizationActivity.class,
                request(AuthorizationActivity.class).putExtra("authorizationEndpointUri", endpoint)).setup();
        // Home while the browser is still being prepared (certificate check, the server slow to answer), and back.
        auth.pause().stop().restart().resume();
        assertFalse(auth.get().isFinishing());
        // The phone is turned, still during the check.
        RuntimeEnvironment.setQualifiers("+land");
        auth.configurationChange();
        assertFalse(auth.get().isFinishing());
        // Runs main-thread work queued by the restart and the rotation before the socket is
        // released.
        shadowOf(Looper.getMainLooper()).idle();
        slowServer.accept().close(); // the check ends (no certificate: a request error, taken as not revoked)
        slowServer.close();
        Intent tab = null;
        // Polls up to 100 rounds of 50 ms, about 5 seconds, because the check runs off the main
        // thread; each round idles the main looper so posted results run, then takes the next
        // started activity.
        for (int i = 0; i < 100 && tab == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            tab = shadowOf(auth.get()).getNextStartedActivity();
        }
        assertNotNull("no browser opened", tab);
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        Uri page = tab.getData();
        // The request must go to the socket's endpoint with a query string appended, and carry the
        // configured redirect_uri.
        assertTrue(page.toString().startsWith(endpoint + "?"));
        assertEquals(REDIRECT, page.getQueryParameter("redirect_uri"));

        auth.pause().stop();
        // The redirect echoes the state parameter from the request so it matches the screen's
        // pending request, and error=access_denied makes it a refusal.
        Intent redirect = new Intent(Intent.ACTION_VIEW,
                Uri.parse(REDIRECT + "?error=access_denied&state=" + page.getQueryParameter("state")));
        // The intent that RedirectUriReceiverActivity starts is delivered to the stopped screen
        // through restart, newIntent and resume.
        RedirectUriReceiverActivity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class, redirect).setup().get();
        auth.restart().newIntent(shadowOf(receiver).getNextStartedActivity()).resume();

        assertTrue(auth.get().isFinishing());
        // 1002 in the result extra is the answer this test expects for the refusal.
        assertEquals(1002, shadowOf(auth.get()).getResultIntent().getIntExtra("result", 0));
    }

    @Test
    public void idAppAuthorization_withoutIdApp_endsNotInstalled() throws Exception {
        // Adds the authType and serviceKey extras that this screen takes on top of the common
        // request.
        Intent intent = request(IdAppAuthorizationActivity.class).putExtra("authType", 0).putExtra("serviceKey", "key");
        Activity auth = Robolectric.buildActivity(IdAppAuthorizationActivity.class, intent).setup().get();
        // Finishing may come only after background work, so the main looper is idled for up to
        // about 5 seconds.
        for (int i = 0; i < 100 && !auth.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(-4000, shadowOf(auth).getResultIntent().getIntExtra("result", 0));
    }
}
