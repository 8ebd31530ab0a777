/*
 * Puts an auth state with a client id and secret into the shared store, then sends
 * ACTION_MY_PACKAGE_REPLACED addressed to the application's own package. Idling the main looper
 * runs the receiver before the store is read back. The secret must then be an empty string while
 * the client id is kept.
 */
package com.ixvano.android.openidconnectsdk.auth.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixvano.android.openidconnectsdk.auth.ActionRunner;
import com.ixvano.android.openidconnectsdk.auth.RpCookieAuthManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After an app update the system's package-replaced broadcast drops the stored client secret. */
@RunWith(RobolectricTestRunner.class)
public class OpenidconnectsdkBroadcastReceiverTest {

    @Test
    public void packageReplaced_clearsTheClientSecret() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RpCookieAuthManager.AuthStateStore store = RpCookieAuthManager.AuthStateStore.getInstance(app);
        // ActionRunner.fromJson builds a state holding only a clientRegistration, and replace puts
        // it in the store instance that getInstance returns.
        store.replace(ActionRunner.fromJson("{\"clientRegistration\":{\"clientId\":\"app\",\"clientSecret\":\"secret\"}}"));

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        // The secret becomes "", not null, and the client id is left as it was.
        assertEquals("", store.getAuthState().getClientRegistration().clientSecret);
        assertEquals("app", store.getAuthState().getClientRegistration().clientId);
    }
}
