/*
 * Runs two monitoring timers on the simulated main looper, one with a delegate at normal speed and
 * one at double speed, and counts how often each asks its delegate to check for the auto-skip
 * start. Moving the looper clock forward runs the timers' posted work, so the counts depend only
 * on how the checks are spaced. After finishMonitoring the count must stop growing.
 */
package com.ixvano.android.danimeapp.player.autoskip;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** The auto-skip check is polled once per played second until monitoring finishes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MonitoringTimerWrapperTest {

    /**
     * Counts each check call and reports a fixed play speed, which the timer reads to space its
     * checks.
     */
    private static class CountingDelegate implements AutoSkipStartCheckDelegate {
        int checks;
        float rate;

        CountingDelegate(float rate) {
            this.rate = rate;
        }

        @Override
        public void checkAutoSkipStart() {
            checks++;
        }

        @Override
        public float getPlaySpeedRate() {
            return rate;
        }
    }

    @Test
    public void pollsPerPlayedSecondAndStopsOnFinish() {
        CountingDelegate normal = new CountingDelegate(1.0f);
        CountingDelegate doubled = new CountingDelegate(2.0f);
        MonitoringTimerWrapper normalTimer = new MonitoringTimerWrapper(normal);
        MonitoringTimerWrapper doubledTimer = new MonitoringTimerWrapper(doubled);

        normalTimer.startMonitoring();
        doubledTimer.startMonitoring();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // The first check runs at once, then one a played second: 2x speed checks twice as often.
        assertEquals(4, normal.checks);
        // At 1x the checks fall at 0, 1000, 2000 and 3000 ms, four in all; at 2x they fall every
        // 500 ms from 0 to 3000, seven in all.
        assertEquals(7, doubled.checks);

        normalTimer.finishMonitoring();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Still four after three more seconds, so finishing stops the posted checks.
        assertEquals(4, normal.checks);
    }
}
