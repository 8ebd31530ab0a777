/*
 * Starts the cast control screen with a via extra of Player in an app that has no Cast framework.
 * It checks that the screen sends the user to the store activity on the top-page URL and finishes
 * itself.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cast controller (notification, expanded controller) without a Cast framework goes to the store's top page. */
@RunWith(RobolectricTestRunner.class)
public class CastControlActivityTest {

    @Test
    public void withoutCastItReturnsToTheStoreTop() {
        Application app = RuntimeEnvironment.getApplication();
        // Only create() is run, not setup(), so the later lifecycle steps are never driven on the
        // finished activity.
        CastControlActivity cast = Robolectric.buildActivity(CastControlActivity.class,
                new Intent(app, CastControlActivity.class).putExtra("via", "Player")).create().get(); // finished in onCreate: Android starts it no further
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        // The url extra must equal the top-page URL that AccessPoint resolves from R.id.url_top,
        // not just any store URL.
        assertEquals(AccessPoint.getUrl(R.id.url_top), next.getStringExtra("url"));
        assertTrue(cast.isFinishing());
    }
}
