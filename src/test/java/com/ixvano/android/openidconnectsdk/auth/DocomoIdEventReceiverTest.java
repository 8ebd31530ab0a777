/*
 * Signs in from the store page through StoreRule and SignInRule, then sends two
 * DOCOMOID_SET_DEFAULT broadcasts to the application, one with CALLER_FLAG 1 and one with 7. The
 * assertions read the very Intent objects that were sent, after delivery, so they see what the
 * receiving side changed in them: the first loses its action but keeps its flag, the second loses
 * the flag.
 */
package com.ixvano.android.openidconnectsdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixvano.android.danimeapp.SignInRule;
import com.ixvano.android.danimeapp.activity.StoreActivity;
import com.ixvano.android.danimeapp.activity.StoreRule;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After a sign-in from the store page, the ID app's broadcast reaches the manifest's DocomoIdEventReceiver and IdAppServiceBridge, which keeps only valid flags. */
@RunWith(RobolectricTestRunner.class)
public class DocomoIdEventReceiverTest {
    @Rule
    public final StoreRule store = new StoreRule();
    @Rule
    public final SignInRule signIn = new SignInRule();

    @Test
    public void setDefaultBroadcastAfterStoreSignInIsHandedToTheBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoreActivity activity = signIn.openSignInLink(store, "https://store.example/store/auth", Map.of());
        // The sign-in must report 0 before the broadcasts are sent.
        assertEquals(0, signIn.signIn(activity, false));
        Intent valid = new Intent("com.ixvano.android.idmanager.action.DOCOMOID_SET_DEFAULT").putExtra("CALLER_FLAG", 1);
        Intent invalid = new Intent("com.ixvano.android.idmanager.action.DOCOMOID_SET_DEFAULT").putExtra("CALLER_FLAG", 7);

        app.sendBroadcast(valid);
        app.sendBroadcast(invalid);
        // Broadcast delivery is queued on the main looper; idling it runs the receiver for both
        // intents before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the intent with flag 7 loses CALLER_FLAG, so 1 passes the check and 7 does not.
        assertNull(valid.getAction());
        assertEquals(1, valid.getIntExtra("CALLER_FLAG", -1));
        assertFalse(invalid.hasExtra("CALLER_FLAG"));
    }
}
