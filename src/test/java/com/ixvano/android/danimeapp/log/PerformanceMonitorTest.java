package com.ixvano.android.danimeapp.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.AnalyticsParams;
import unnamed.Identifier;
import unnamed.PerformanceMonitor;

/**
 * Performance traces (Firebase Performance stand-in) are stopped and reported, except those
 * not kept in the background, which MyApplication drops when the app goes to the background.
 * The app's own log (LogStacker, hence this package) records each trace call.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceMonitorTest {
    /** Waits until the log thread has run what was dispatched so far; true if the log takes lines. */
    private static boolean logTakesLines() throws InterruptedException {
        boolean[] taking = {false};
        CountDownLatch done = new CountDownLatch(1);
        LogThread.Companion.dispatch(() -> {
            taking[0] = !LogStacker.getInstance().isSuspend();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return taking[0];
    }

    @Test
    public void goingToTheBackgroundDropsTracesNotKeptThere() throws Exception {
        // An error log upload left running by an earlier test suspends the log until it is sent.
        for (int i = 0; i < 400 && !logTakesLines(); i++) {
            Thread.sleep(25);
        }
        LogThread.Companion.dispatch(() -> LogStacker.getInstance().clear());
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();
        params.put("content_id", "B7");
        PerformanceMonitor.INSTANCE.startTrace("book_open", false, new AnalyticsParams(params), new Identifier("open"));
        PerformanceMonitor.INSTANCE.startTrace("book_download", true, new AnalyticsParams(params), new Identifier("download"));
        screen.pause().stop();
        PerformanceMonitor.INSTANCE.stopTrace(new Identifier("open"));
        PerformanceMonitor.INSTANCE.stopTrace(new Identifier("download"));

        assertTrue(logTakesLines());
        String log = LogStacker.getInstance().getLog();
        // Traces that other tests' threads still run have other names.
        assertEquals(1, log.split("trace.start name=book_open", -1).length - 1);
        assertEquals(1, log.split("trace.start name=book_download", -1).length - 1);
        assertEquals(1, log.split("trace.stop", -1).length - 1);
    }
}
