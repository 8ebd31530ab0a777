/*
 * Opens the store with the review flag set to false and then to true. Each time it counts PlayCore
 * log lines mentioning ReviewService as the sign that a review was requested. It then checks that
 * no isReviewed preference was saved.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A store opened with canStoreReviewFlag asks Play for the in-app review; with no Play Store here the review is not marked done. */
@RunWith(RobolectricTestRunner.class)
public class StoreReviewTest {
    @Rule
    public final StoreRule store = new StoreRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The log is cleared first so only this opening's lines are counted; waiting for the first
     * page gives the request time to happen.
     */
    private long reviewRequests(String flag) throws Exception {
        ShadowLog.clear();
        store.loaded(store.open(new Intent(app, StoreActivity.class).putExtra("from", "launch").putExtra("canStoreReviewFlag", flag)));
        return ShadowLog.getLogs().stream().filter(l -> "PlayCore".equals(l.tag) && l.msg.contains("ReviewService")).count();
    }

    @Test
    public void reviewIsAskedOnlyWhenThePlayerSaysSo() throws Exception {
        assertEquals(0, reviewRequests("false"));
        assertTrue(reviewRequests("true") > 0);
        // The file name is the package name plus "_preferences", the same file StoreRule writes
        // the agreement versions into.
        assertFalse(app.getSharedPreferences(app.getPackageName() + "_preferences", 0).contains("isReviewed"));
    }
}
