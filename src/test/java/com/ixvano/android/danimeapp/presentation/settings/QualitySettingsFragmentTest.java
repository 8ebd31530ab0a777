/*
 * Drives the real settings activity to open the quality sub-screen, pick a value in its list
 * dialog and read back what was saved. It also checks that a bitrate cookie seeds an unset
 * streaming quality. The two static helpers are shared with the other sub-screen tests:
 * openSubScreen must run first, and choose works on the fragment it returns.
 */
package com.ixvano.android.danimeapp.presentation.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.CookieManager;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.activity.SettingsActivity;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings > streaming / download quality. */
@RunWith(RobolectricTestRunner.class)
public class QualitySettingsFragmentTest {

    /** Opens the settings, taps the entry, and returns the sub-screen that the settings activity shows for it. */
    static PreferenceFragmentCompat openSubScreen(String key) {
        FragmentActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each idle runs the posted fragment work: the first lets the settings fragment exist so
        // it can be found by tag, the second lets the tap's replacement of the content container
        // commit before the container is read.
        ShadowLooper.idleMainLooper();
        ((SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG))
                .findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps the sub-screen entry, checks the item and presses OK; returns the item checked at first. */
    static int choose(PreferenceFragmentCompat screen, String key, int item) {
        screen.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        return SettingsFragmentTest.choose(ShadowAlertDialog.getLatestAlertDialog(), item);
    }

    @Test
    public void downloadQualityOnMobileIsSaved() {
        PreferenceFragmentCompat screen = openSubScreen("setting_download_quality");
        assertTrue(screen instanceof QualitySettingsFragment);
        // the list runs highest first: HIGHEST, HIGH, MIDDLE, LOW, LOWEST; mobile starts at MIDDLE
        assertEquals(2, choose(screen, "setting_quality_connecting_mobile", 3));
        // Only the download menu's mobile value changes; the streaming menu's mobile value keeps
        // MIDDLE, so the two menus are stored apart.
        assertEquals(QualitySettingDefinition.LOW, QualitySettingMenuItem.Companion.getDownload().getMobile().load());
        assertEquals(QualitySettingDefinition.MIDDLE, QualitySettingMenuItem.Companion.getStreaming().getMobile().load());
        Preference mobile = screen.findPreference("setting_quality_connecting_mobile");
        // The entry's summary is refreshed to name the saved value.
        assertTrue(mobile.getSummary().toString().contains(QualitySettingDefinition.LOW.toString()));
    }

    @Test
    public void memberBitrateCookieSeedsAnUnsetQuality() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the preferences leaves the quality unset, so initialize takes its value from
        // the cookie.
        new PreferenceHelper(app).clearAll();
        CookieManager.getInstance().setCookie("https://portal.example", "standard_bitrate_cd=2");
        QualitySettingMenuItem.Companion.initialize();
        assertEquals(QualitySettingDefinition.LOW, QualitySettingMenuItem.Companion.getStreaming().getWifi().load());
        CookieManager.getInstance().setCookie("https://portal.example", "standard_bitrate_cd=9");
        // Cleared again so the second initialize also starts from an unset quality rather than
        // from the LOW saved above.
        new PreferenceHelper(app).clearAll();
        QualitySettingMenuItem.Companion.initialize();
        assertEquals("unknown code: the default", QualitySettingDefinition.HIGHEST, QualitySettingMenuItem.Companion.getStreaming().getWifi().load());
    }
}
