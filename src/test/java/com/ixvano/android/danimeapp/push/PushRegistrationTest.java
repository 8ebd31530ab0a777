/*
 * Exercises the push registration paths against a push server served through the rule. The paths
 * are a refreshed device token from the messaging service, a token for a data id the server does
 * not know, and agreement changes sent through the request manager. Results come back on other
 * threads, so tests either poll the server or wait on a one-slot queue that the listener fills.
 */
package com.ixvano.android.danimeapp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvano.android.danimeapp.ServerRule;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import pushserver.PushServer;

/** A new device token and the push agreement reach the push server through APLPushRequest. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    @Rule
    public final ServerRule servers = new ServerRule();
    private final PushServer server = new PushServer();
    private Application app;
    private PreferenceHelper prefs;

    @Before
    public void setUp() throws Exception {
        servers.serve(server);
        app = RuntimeEnvironment.getApplication();
        prefs = new PreferenceHelper(app);
    }

    /**
     * Polls up to 100 times at 50 ms each and returns quietly on timeout; the assertions that
     * follow report any failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void newTokenReplacesTheDevicesTokenOnTheServer() throws Exception {
        String dataId = server.register("old-token", "0");
        TokenManager.storeDataId(app, dataId);
        prefs.save("push_accept", false);
        Robolectric.setupService(PushMessagingService.class).onNewToken("new-token");
        // The server's entry for the stored data id gets the new token, and the token is also
        // saved locally under regid.
        waitFor(() -> "new-token".equals(server.devices.get(dataId).registrationId));
        assertEquals("new-token", server.devices.get(dataId).registrationId);
        assertEquals("new-token", prefs.loadString("regid"));
    }

    @Test
    public void tokenOfADeviceTheServerDoesNotKnowDropsTheLocalDataId() throws Exception {
        TokenManager.storeDataId(app, "D-unknown");
        prefs.save("push_accept", false);
        Robolectric.setupService(PushMessagingService.class).onNewToken("new-token");
        // The unknown data id is cleared locally to an empty string.
        waitFor(() -> TokenManager.getDataId(app).isEmpty());
        assertEquals("", TokenManager.getDataId(app));
    }

    @Test
    public void agreementChangeIsStoredOnTheServerAndLocally() throws Exception {
        String dataId = server.register("token", "1");
        TokenManager.storeDataId(app, dataId);
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        APLPushRequestManager.getInstance().registerPushAgreementState(app, false, listener(result));
        // Waits up to ten seconds for the listener's first result; "ok" means onSuccess ran.
        assertEquals("ok", result.poll(10, TimeUnit.SECONDS));
        assertEquals("0", server.devices.get(dataId).permissionFlag);
        // contains proves that the false below was written and is not just the default of
        // loadBoolean.
        assertTrue(prefs.contains("push_accept"));
        assertFalse(prefs.loadBoolean("push_accept"));
    }

    @Test
    public void acceptanceWhileSignedOutIsKeptForLater() throws Exception {
        BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        APLPushRequestManager.getInstance().registerPushAgreementState(app, true, listener(result));
        // With no data id stored and no sign-in, the manager fails with INVALID_COOKIE and marks
        // the agreement to be resent.
        assertEquals(APLPushRequestManager.FailureReason.INVALID_COOKIE, result.poll(10, TimeUnit.SECONDS));
        assertTrue(APLPushRequestManager.getInstance().isNoticeSettingResendNeeded(app));
    }

    /**
     * Puts "ok" or the failure reason into the one-slot queue; a second callback on a full queue
     * would make add throw IllegalStateException.
     */
    private static APLPushRequestManager.RegistResultListener listener(BlockingQueue<Object> result) {
        return new APLPushRequestManager.RegistResultListener() {
            @Override
            public void onSuccess() {
                result.add("ok");
            }

            @Override
            public void onFailure(APLPushRequestManager.FailureReason reason) {
                result.add(reason);
            }
        };
    }
}
