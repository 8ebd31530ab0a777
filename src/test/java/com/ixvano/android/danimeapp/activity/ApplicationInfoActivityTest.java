/*
 * Opens the app info screen under Robolectric and checks two things: the version text matches
 * ContextUtils.getVersionName, and the safe-mode label is hidden. It then taps the OSS button and
 * builds the activity that started, from that very intent, to check the licence page.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.util.ContextUtils;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** App info: version, no safe-mode label in normal mode, and the open-source licences. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationInfoActivityTest {

    @Test
    public void showsVersionAndOpensTheLicences() {
        Activity info = Robolectric.buildActivity(ApplicationInfoActivity.class).setup().get();
        String version = ((TextView) info.findViewById(R.id.textView_version)).getText().toString();
        assertEquals(ContextUtils.getVersionName(info), version);
        assertTrue(!version.isEmpty());
        // Any state other than VISIBLE passes, so both INVISIBLE and GONE count as hidden.
        assertNotEquals(View.VISIBLE, info.findViewById(R.id.textView_safemode).getVisibility());

        info.findViewById(R.id.button_oss).performClick();
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(SettingsOpenSourceSoftwareActivity.class.getName(), next.getComponent().getClassName());
        Activity oss = Robolectric.buildActivity(SettingsOpenSourceSoftwareActivity.class, next).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches substrings, ignoring case, across the whole decor view of
        // the licence activity.
        oss.getWindow().getDecorView().findViewsWithText(found, "Apache License", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, so a licence block shown twice fails as surely as a
        // missing one.
        assertEquals(1, found.size());
    }
}
