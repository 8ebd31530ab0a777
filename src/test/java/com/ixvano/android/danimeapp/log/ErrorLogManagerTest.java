/*
 * Checks error log uploads to an ErrorLogServer registered through ServerRule. The first test
 * reports a cast error and expects the server to receive a log whose name ends with "_a_" and the
 * app's version name. The second test stops the server so the upload fails and leaves one file
 * under .errorlogs. It then serves a new server and expects the application's manager to resend
 * that file and empty the directory.
 */
package com.ixvano.android.danimeapp.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.ServerRule;
import com.ixvano.android.danimeapp.analytics.FADispatcher;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import errorlogserver.ErrorLogServer;

/** An error shown to the user uploads the collected log; one that could not go is resent at the next launch. */
@RunWith(RobolectricTestRunner.class)
public class ErrorLogManagerTest {
    @Rule
    public final ServerRule servers = new ServerRule();
    private final ErrorLogServer server = new ErrorLogServer();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives the files directory 1 MiB of blocks on every count, so storing a log is not
        // refused for lack of space.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s. It returns without failing on timeout, so each
     * caller asserts afterwards.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void reportedErrorUploadsTheLog() throws Exception {
        servers.serve(server);
        FADispatcher.getInstance().logCastError("Living room TV", "C0042");
        waitFor(() -> !server.received.isEmpty());
        assertFalse(server.received.isEmpty());
        assertTrue(server.received.get(0).endsWith("_a_" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName));
    }

    @Test
    public void logThatCouldNotBeSentIsResentAtLaunch() throws Exception {
        servers.serve(server);
        // Serving and then stopping the server makes the upload fail, so the log has to be stored
        // locally.
        server.stop();
        File stored = new File(app.getFilesDir(), ".errorlogs");
        new ErrorLogManager(app).sendLog("C0043");
        // Waits until exactly one stored log file appears; list() can be null before the directory
        // exists.
        waitFor(() -> stored.list() != null && stored.list().length == 1);
        assertEquals(1, stored.list().length);

        ErrorLogServer restarted = new ErrorLogServer();
        servers.serve(restarted);
        // Resend goes through the application's own ErrorLogManager, as a launch would, not
        // through the instance that stored the file.
        MyApplication.getInstance().getErrorLogManager().resend();
        waitFor(() -> stored.list().length == 0);
        assertFalse(restarted.received.isEmpty());
        assertEquals(0, stored.list().length);
    }
}
