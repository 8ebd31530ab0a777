/*
 * Checks what the application has done once Robolectric creates it. It is the singleton instance,
 * two font files in files/fonts are non-empty, and the page launch URL has the expected prefix.
 * The current version code is also stored as lastBuildVersion in the default preferences.
 */
package com.ixvano.android.danimeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvano.android.danimeapp.util.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The application prepares the process (fonts, URL table, settings migration). */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startPreparesFontsUrlsAndMigration() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MyApplication.getInstance());
        File fonts = new File(app.getFilesDir(), "fonts");
        assertTrue(new File(fonts, "MOT-ORyuminPr6N-Regular.otf").length() > 0);
        assertTrue(new File(fonts, "MOT-OShinGoPr6N-Regular.otf").length() > 0);
        assertTrue(MyApplication.getPageLaunchUrl(app).startsWith("https://animestore.example/animestore/tp?vnm="));
        // The -2 default makes the check fail if the key was never written.
        assertEquals(ContextUtils.getVersionCode(app), app.getSharedPreferences(app.getPackageName() + "_preferences", 0)
                .getLong("lastBuildVersion", -2));
    }
}
