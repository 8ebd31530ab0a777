/*
 * Opens the real settings activity, taps an entry, answers the dialog it shows and checks where
 * the answer lands: preferences, a started activity, files, the book table, the push server or the
 * built URLs. The fragment field must be set, by open or directly, before click uses it. choose
 * then works on the returned dialog and is shared with the sub-screen tests. Servers needed by
 * entries that make requests are handed to the server rule.
 */
package com.ixvano.android.danimeapp.presentation.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.ServerRule;
import com.ixvano.android.danimeapp.activity.SettingsActivity;
import com.ixvano.android.danimeapp.book.library.BookLibraryActivity;
import com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest;
import com.ixvano.android.danimeapp.push.TokenManager;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import bookserver.BookApiServer;
import pushserver.PushServer;

import unnamed.BookContentsStore;
import unnamed.BookSeriesListFragment;
import unnamed.PreferenceKey;
import unnamed.PreferenceKeys;
import unnamed.PreferenceStore;

/** The settings screen: each entry's dialog, as the user answers it, and its result. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule
    public final ServerRule servers = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceHelper prefs = new PreferenceHelper(app);
    private SettingsFragment fragment;

    private SettingsFragment open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Kept in the field so that click taps entries on this same fragment.
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        return fragment;
    }

    private AlertDialog click(String key) {
        fragment.findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        // The idle above lets the tapped entry's dialog show before the latest dialog is taken.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Checks the list item and presses OK; returns the item that was checked when the dialog opened. */
    static int choose(AlertDialog dialog, int item) {
        ListView list = dialog.findViewById(R.id.list);
        // Read before the change, so the return value is the setting's state when the dialog
        // opened, not the new choice.
        int before = list.getCheckedItemPosition();
        list.setItemChecked(item, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK button posts, so the saved value can be read right after.
        ShadowLooper.idleMainLooper();
        return before;
    }

    @Test
    public void autoSkipOnIsSavedForThePlayer() {
        open();
        // Item 1 is checked on opening; checking item 0 stores true under opskip.
        assertEquals(1, choose(click("setting_auto_skip"), 0));
        assertTrue(prefs.loadBoolean("opskip", false));
    }

    @Test
    public void backgroundPlaybackOnWithoutOverlayPermissionAsksForIt() {
        open();
        assertEquals("off while apps may not draw over others", 1, choose(click("setting_bgplayback"), 0));
        assertTrue(prefs.loadBoolean("bgplayback", false));
        // With the setting on but no overlay permission, the next activity started is the
        // introduction screen, opened with type extra 1.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ixvano.android.danimeapp.activity.IntroductionActivity", next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("INTRODUCTION_ACTIVITY_INTENT_TYPE_EXTRA_KEY", 0));
    }

    @Test
    public void backgroundPlaybackOffWithOverlayPermissionAsksNothing() {
        // With the permission granted, item 0 is checked on opening, and turning the setting off
        // starts no activity.
        ShadowSettings.setCanDrawOverlays(true);
        open();
        assertEquals(0, choose(click("setting_bgplayback"), 1));
        // The default of true means this passes only if false was really written.
        assertFalse(prefs.loadBoolean("bgplayback", true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void turningTheScreenKeepsTheOpenChoiceWithItsLandscapeMessage() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        fragment = (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        AlertDialog dialog = click("setting_auto_skip");
        // The qualifier switch and configurationChange rotate the activity while the dialog is
        // open. The same dialog object then shows its landscape scroll view and hides the portrait
        // message, and answering it still saves.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.scroll_view_for_landscape).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.message_for_portrait).getVisibility());
        assertEquals(1, choose(dialog, 0));
        assertTrue(prefs.loadBoolean("opskip", false));
    }

    @Test
    public void downloadsAllowedOnMobileDataToo() {
        open();
        assertNull("series limit hidden while series download is off", fragment.findPreference("series_download_limit_count_setting"));
        // Item 0 is checked on opening; checking item 1 saves false, which is read back through
        // the setting class.
        assertEquals(0, choose(click("setting_download_allowed_only_wifi"), 1));
        assertFalse(new DownloadAllowedOnlyWiFiSetting().load());
    }

    @Test
    public void seriesDownloadLimitShownAndSavedWhenSeriesDownloadIsOn() {
        // Set before open, because the limit entry is absent while series download is off.
        new PreferenceStore().putBoolean(PreferenceKey.IS_SERIES_DOWNLOAD_ENABLED, true);
        open().findPreference("series_download_limit_count_setting").performClick();
        ShadowLooper.idleMainLooper();
        // The limit dialog is a dialog fragment, found by its tag in the settings fragment's
        // parent manager.
        Dialog shown = ((DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("SeriesDownloadLimitCountSettingDialog")).getDialog();
        ((NumberPicker) shown.findViewById(R.id.series_download_setting_dialog_number_picker10)).setValue(3);
        ((NumberPicker) shown.findViewById(R.id.series_download_setting_dialog_number_picker)).setValue(4);
        shown.findViewById(R.id.series_download_setting_dialog_ok_button).performClick();
        // Three tens and four units give 34, which is saved and shown in the entry's summary.
        assertEquals(34, new SeriesDownloadLimitCountSettingPresenter().getSeriesDownloadLimitCount());
        assertTrue(fragment.findPreference("series_download_limit_count_setting").getSummary().toString().contains("34"));
        new SeriesDownloadLimitCountSettingPresenter().updateSeriesDownloadLimitCount(13); // the count outlives the test
    }

    @Test
    public void pushOffIsStoredOnThePushServer() throws Exception {
        PushServer server = new PushServer();
        servers.serve(server);
        // The device is registered with flag "1", and its data id is stored so the settings
        // request targets it.
        String dataId = server.register("token", "1");
        TokenManager.storeDataId(app, dataId);
        prefs.save("push_accept", true);
        open();
        assertEquals(0, choose(click("setting_push"), 1));
        // The request finishes on another thread. This polls up to 100 times at 50 ms each, five
        // seconds in all, and stops once false has been saved.
        for (int i = 0; i < 100 && prefs.loadBoolean("push_accept", true); i++) {
            Thread.sleep(50);
        }
        assertEquals("0", server.devices.get(dataId).permissionFlag);
        assertFalse(prefs.loadBoolean("push_accept", true));
    }

    @Test
    public void deleteDownloadedAnimeKeepsOnlyPartFiles() throws Exception {
        File dir = ContextUtils.getContentsDir(app);
        // One video file and one partial download file go into the contents folder; deleting
        // removes only the first.
        File video = new File(dir, "video_0001.mp4");
        File part = new File(dir, "0001.mpd.part1");
        assertTrue(video.createNewFile() && part.createNewFile());
        open();
        click("delete_anime_contents").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(video.exists());
        assertTrue(part.exists());
    }

    /** Opens the library and gives what it shows once it has loaded. */
    private static Fragment library() {
        BookLibraryActivity library = Robolectric.buildActivity(BookLibraryActivity.class).setup().get();
        // The container fills only after loading, so this waits for a fragment there before
        // returning it.
        BookLibraryActivityTest.waitFor(() -> library.getSupportFragmentManager().findFragmentById(R.id.container) != null);
        return library.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void deleteBookDataEmptiesTheBookTableAndTheLibrarySyncsAgain() throws Exception {
        BookApiServer books = new BookApiServer();
        books.addVolume("B0001", "T01", "Series", 1);
        servers.serve(books);
        // Opening the library first fills the book table from the server's single volume, so there
        // is something to delete.
        library();
        open();
        click("delete_book_contents").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, new BookContentsStore().countRecords());
        // A second opening finds the emptied table, fetches the volume again and shows the series
        // list.
        assertTrue("the bought volume is fetched again", library() instanceof BookSeriesListFragment);
    }

    @Test
    public void resetWipesDataButTheKeptKeysAndExits() {
        // tid is among the keys the reset keeps; opskip is not.
        prefs.save("tid", "T1");
        prefs.save("opskip", true);
        open();
        click("clear_application").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("T1", prefs.loadString("tid"));
        assertFalse(prefs.contains("opskip"));
        // After the wipe the app moves to the exit activity.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ixvano.android.danimeapp.activity.ExitActivity", next.getComponent().getClassName());
    }

    @Test
    public void resetIsBlockedWhileTheScreenIsPinned() {
        // With the task pinned, pressing OK neither clears the preferences nor starts an activity.
        shadowOf(app.getSystemService(ActivityManager.class)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        prefs.save("opskip", true);
        open();
        click("clear_application").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.contains("opskip"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void developerServerAddressOnlyInADebuggableBuildAndItReachesTheUrls() {
        open();
        // The app is not debuggable at first, so the entry is absent; the flag is then set and the
        // screen opened again.
        assertNull(fragment.findPreference("debug_set_server_address"));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        open();
        click("debug_set_server_address").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("a fresh install saves the default", "localhost", prefs.loadString(PreferenceKeys.root.serverAddress().getKey()));
        assertTrue("localhost leaves the URLs as they are", AccessPoint.getTopUrl().startsWith("https://"));
        AlertDialog dialog = click("debug_set_server_address");
        // Selecting the address option lets the typed address be saved, and the URLs then point to
        // it over plain http.
        dialog.findViewById(R.id.ipaddress).performClick();
        ((EditText) dialog.findViewById(R.id.ipaddress_text)).setText("10.0.2.2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("10.0.2.2", prefs.loadString(PreferenceKeys.root.serverAddress().getKey()));
        assertTrue(AccessPoint.getTopUrl().startsWith("http://10.0.2.2/"));
        // The flag is cleared and AccessPoint is re-initialised. With the build no longer
        // debuggable, the URLs go back to https even though the stored address is still 10.0.2.2.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        AccessPoint.init();
        assertTrue(AccessPoint.getTopUrl().startsWith("https://"));
    }
}
