package com.ixvano.android.danimeapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Each time the app comes to the front, MyApplication's ActivityTracker connects one billing
 * client for subscriptions and one for coins to pick up pending purchases. Play Billing is not
 * here: the served billing library answers that the service is unavailable, so nothing is paid.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerBillingTest {
    private static long answers(String message) {
        return ShadowLog.getLogsForTag("BillingClient").stream().filter(item -> item.msg.equals(message)).count();
    }

    @Test
    public void comingToTheFrontConnectsSubscriptionAndCoinBillingOnce() {
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        assertEquals(2, answers("Starting in-app billing setup."));
        assertEquals(2, answers("Billing service unavailable on device."));

        first.stop();
        second.stop();
        first.start();
        assertEquals(4, answers("Billing service unavailable on device."));
    }
}
