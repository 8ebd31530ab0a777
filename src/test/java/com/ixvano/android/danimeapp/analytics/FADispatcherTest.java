package com.ixvano.android.danimeapp.analytics;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import unnamed.AnalyticsEvent;

/**
 * H8: an analytics event goes through FADispatcher to Firebase Analytics, which is not rebuilt:
 * the served SDK answers here, with no screen shown, that it does not log a screen view.
 */
@RunWith(RobolectricTestRunner.class)
public class FADispatcherTest {
    @Test
    public void screenViewReachesFirebaseAnalytics() throws Exception {
        Bundle params = new Bundle();
        params.putString("screen_name", "Store");
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.SCREEN_VIEW, params);
        boolean answered = false;
        for (int i = 0; i < 100 && !answered; i++) {
            Thread.sleep(50);
            answered = ShadowLog.getLogsForTag("FA").stream()
                    .anyMatch(item -> item.msg.startsWith("Cannot log screen view event"));
        }
        assertTrue(answered);
    }
}
