/*
 * Reuses the quality test's helpers to open the skip-time sub-screen and pick a rewind time, then
 * reads both skip settings back.
 */
package com.ixvano.android.danimeapp.presentation.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings > skip time: the chosen skip-back time is what the player reads. */
@RunWith(RobolectricTestRunner.class)
public class SeekTimeSettingsFragmentTest {

    @Test
    public void rewindTimeIsSaved() {
        PreferenceFragmentCompat screen = QualitySettingsFragmentTest.openSubScreen("setting_seek_time");
        assertTrue(screen instanceof SeekTimeSettingsFragment);
        assertEquals("10 s by default", 0, QualitySettingsFragmentTest.choose(screen, "setting_seek_time_rewind", 2));
        // Checking item 2 saves sixty seconds for rewind, while fast-forward still loads
        // THIRTY_SECONDS, so the two settings are stored apart.
        assertEquals(60000, SeekTimeSettingMenuItem.Companion.getRewindSeekTime().load().getSeekTimeMilliSeconds());
        assertEquals(SeekTimeSettingDefinition.THIRTY_SECONDS, SeekTimeSettingMenuItem.Companion.getFastforwardSeekTime().load());
    }
}
