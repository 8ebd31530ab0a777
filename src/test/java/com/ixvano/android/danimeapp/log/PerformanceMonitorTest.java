package com.ixvano.android.danimeapp.log;

import static org.junit.Assert.assertEquals;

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
 * H8: performance traces (Firebase Performance stand-in) are stopped and reported, except those
 * not kept in the background, which MyApplication drops when the app goes to the background.
 * The app's own log (LogStacker, hence this package) records each trace call.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceMonitorTest {
    @Test
    public void goingToTheBackgroundDropsTracesNotKeptThere() throws Exception {
        LogThread.Companion.dispatch(() -> LogStacker.getInstance().clear());
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();
        params.put("content_id", "B7");
        PerformanceMonitor.INSTANCE.startTrace("book_open", false, new AnalyticsParams(params), new Identifier("open"));
        PerformanceMonitor.INSTANCE.startTrace("book_download", true, new AnalyticsParams(params), new Identifier("download"));
        screen.pause().stop();
        PerformanceMonitor.INSTANCE.stopTrace(new Identifier("open"));
        PerformanceMonitor.INSTANCE.stopTrace(new Identifier("download"));

        CountDownLatch logged = new CountDownLatch(1);
        LogThread.Companion.dispatch(logged::countDown);
        logged.await(10, TimeUnit.SECONDS);
        String log = LogStacker.getInstance().getLog();
        assertEquals(2, log.split("trace.start name=", -1).length - 1);
        assertEquals(1, log.split("trace.stop", -1).length - 1);
    }
}
