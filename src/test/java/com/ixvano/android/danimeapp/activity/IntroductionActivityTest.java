/*
 * Drives the introduction flow under Robolectric: the launch from the launcher intent, the service
 * outline, the licence agreement and its detail pages, then the notification and overlay
 * permission pages. Each step reads the current page from the fragment container after draining
 * the main looper. The tests check which versions are written to or removed from the default
 * shared preferences at each step, which activity each ending starts, and that the introduction
 * finishes.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixvano.android.danimeapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The outline, the licence agreement and the two permission pages, from the launch to the store. */
@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default SharedPreferences file is named after the package with a _preferences suffix;
     * the version flags are read straight from it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);

    /**
     * Builds LaunchActivity from the launcher intent and then builds IntroductionActivity from
     * whatever that activity started, so the flow begins as it does from the home screen.
     */
    private IntroductionActivity launch() {
        Robolectric.buildActivity(LaunchActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(IntroductionActivity.class, next).setup().get();
    }

    /**
     * Idles first so that pending fragment transactions are committed before the container is
     * read.
     */
    private static Fragment page(IntroductionActivity intro) {
        shadowOf(Looper.getMainLooper()).idle();
        return intro.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outlineOpensTheAgreementAndForgetsAnEarlierOne() {
        // An earlier agreement of version 7 is stored before launch; opening the agreement page
        // must remove it.
        prefs.edit().putInt("agreedAPPVersion", 7).commit();
        IntroductionActivity intro = launch();
        assertTrue(page(intro) instanceof ServiceOutlineFragment);
        click(intro, R.id.textView_show_license_agreement);
        assertTrue(page(intro) instanceof LicenseAgreementFragment);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.button_agree).getVisibility());
        assertFalse(prefs.contains("agreedAPPVersion"));
        intro.onClickedLicenseDetail();
        assertTrue(page(intro) instanceof LicenseDetailFragment);
        assertEquals(intro.getString(R.string.license_detail_title),
                ((android.widget.TextView) intro.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void agreeingAndBothPermissionsContinueToTheStore() {
        IntroductionActivity intro = launch();
        click(intro, R.id.button_agree);
        // Agreeing stores version 8 and moves straight on to the notification page.
        assertEquals(8, prefs.getInt("agreedAPPVersion", -1));
        assertTrue(page(intro) instanceof NotificationPermissionIntroductionFragment);

        click(intro, R.id.button_next);
        ShadowActivity shadow = shadowOf(intro);
        // The shadow only records the request, so the test grants the permission and delivers the
        // result itself.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(2, prefs.getInt("agreedNotificationPermissionVersion", -1));
        assertTrue(page(intro) instanceof OverlayPermissionIntroductionFragment);

        click(intro, R.id.button_next);
        // Version 1 is saved when the overlay page hands off to the system settings, before any
        // result comes back.
        assertEquals(1, prefs.getInt("agreedPermissionVersion", -1));
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // A cancelled result from the system page still goes on to the store.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void policyPageLoadsTheDetailPageAndBackBeforeAgreeingLeavesTheApp() throws Exception {
        // Sends HTTPS through a proxy on local port 9, so whatever the page loads stays on this
        // machine. The finally block clears both properties so that later tests are untouched.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            IntroductionActivity intro = launch();
            click(intro, R.id.textView_show_license_agreement);
            intro.onClickedSoftwareAgreement();
            android.webkit.WebView web = page(intro).getView().findViewById(R.id.webview);
            // Waits up to 200 × 25 ms (about 5 s) for the WebView to record a load.
            for (int i = 0; i < 200 && shadowOf(web).getLastLoadedUrl() == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("https://animestore.example/animestore/CF/application_detail", shadowOf(web).getLastLoadedUrl());
            // Three back presses unwind the software-agreement and agreement pages and then leave
            // from the outline, which finishes the activity.
            for (int i = 0; i < 3; i++) {
                intro.getOnBackPressedDispatcher().onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(intro.isFinishing());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void overlayPageFromSettingsClosesAfterTheSystemPage() {
        Intent fromSettings = new Intent(app, IntroductionActivity.class)
                .putExtra(IntroductionActivity.INTRODUCTION_ACTIVITY_INTENT_TYPE_EXTRA_KEY, IntroductionActivity.INTRODUCTION_ACTIVITY_INTENT_TYPE_SHOW_PERMISSION);
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, fromSettings).setup().get();
        assertTrue(page(intro) instanceof OverlayPermissionIntroductionFragment);
        // bgplayback is set just before the tap, to show that moving on from the overlay page
        // removes it.
        prefs.edit().putBoolean("bgplayback", true).commit();
        click(intro, R.id.button_next);
        assertFalse(prefs.contains("bgplayback"));
        ShadowActivity.IntentForResult settings = shadowOf(intro).getNextStartedActivityForResult();
        shadowOf(intro).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.isFinishing());
        // Drains every activity the app started, and each one must be the overlay settings page,
        // so nothing such as the store was started after the page closed.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        }
    }
}
