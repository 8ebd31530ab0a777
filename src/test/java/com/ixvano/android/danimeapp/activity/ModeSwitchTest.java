/*
 * Checks the safe and normal operating-mode flow through its dialogs, found by fragment tag and
 * answered by pressing an AlertDialog button. When the running model appears in the PiP black
 * list, LaunchActivity asks about safe mode before starting anything. Declining leads to a
 * reconfirmation; confirming writes operating_mode and blacklist_isread, then starts ExitActivity.
 * The store page's bridge offers the same switch, and asking for the mode already in use only
 * shows a message. Results are read from the default shared preferences and from the next started
 * activity.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvano.android.danimeapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.PreferenceKey;
import unnamed.PreferenceStore;

/** Safe mode and normal mode, chosen at launch on a listed model or from a store help page. */
@RunWith(RobolectricTestRunner.class)
public class ModeSwitchTest {
    @Rule
    public final StoreRule store = new StoreRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences file, named as package name plus _preferences, is where the mode and
     * the read flag are expected.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);

    private static void press(FragmentActivity activity, String tag, int button) {
        // Idling first lets a pending fragment commit run, so findFragmentByTag finds the dialog.
        // Idling after the click lets the button's handler and anything it posts complete.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStarted() {
        // Each call takes one start off the queue, so two calls read two different starts. Null
        // means nothing was started.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void listedModelKeepsSafeModeOrSwitchesToNormalAfterAReconfirmation() {
        // Lists the running model by its exact Build.MODEL in the modelName array, so this launch
        // asks the safe-mode question.
        new PreferenceStore().putString(PreferenceKey.PIP_BLACK_LIST, "{\"modelName\":[\"" + Build.MODEL + "\"]}");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // While the question is open, nothing has been started yet.
        assertEquals(null, nextStarted());
        press(launch, "TAG_CHANGE_SAFE_MODE", DialogInterface.BUTTON_NEGATIVE);
        press(launch, "TAG_CHANGE_NORMAL_MODE", DialogInterface.BUTTON_POSITIVE);
        // 0 is written for normal mode here; the help-page test expects 1 for safe mode.
        assertEquals(0, prefs.getInt("operating_mode", -1));
        assertTrue(prefs.getBoolean("blacklist_isread", false));
        assertEquals(ExitActivity.class.getName(), nextStarted());

        // Removing the read flag makes the next launch ask again. Accepting safe mode then
        // continues to the store instead of exiting.
        prefs.edit().remove("blacklist_isread").commit();
        launch = Robolectric.buildActivity(LaunchActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        press(launch, "TAG_CHANGE_SAFE_MODE", DialogInterface.BUTTON_POSITIVE);
        assertEquals(StoreActivity.class.getName(), nextStarted());
    }

    /** The screen turned while the reconfirmation shows: it is still the question shown, and its OK still switches. */
    @Test
    public void turningTheScreenKeepsTheReconfirmationAnswerable() {
        new PreferenceStore().putString(PreferenceKey.PIP_BLACK_LIST, "{\"modelName\":[\"" + Build.MODEL + "\"]}");
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        press(controller.get(), "TAG_CHANGE_SAFE_MODE", DialogInterface.BUTTON_NEGATIVE);
        // Adding the land qualifier and calling configurationChange applies the turn. The dialog
        // is then read as the latest one shown, and it must still carry the reconfirmation title.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.reconfirm_dialog_title), shadowOf(shown).getTitle().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getInt("operating_mode", -1));
        assertEquals(ExitActivity.class.getName(), nextStarted());
    }

    @Test
    public void helpPageSwitchesToSafeModeAndEndsTheApp() {
        StoreActivity activity = store.open(new Intent(app, StoreActivity.class).putExtra("from", "launch"));
        // changeSafeMode is expected to show a confirmation tagged TAG_CHANGE_MODE; confirming it
        // writes 1 and ends in ExitActivity.
        StoreRule.bridge(activity).changeSafeMode();
        press(activity, "TAG_CHANGE_MODE", DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("operating_mode", -1));
        assertEquals(ExitActivity.class.getName(), nextStarted());
    }

    @Test
    public void normalModeRequestInNormalModeOnlyTellsSo() {
        StoreActivity activity = store.open(new Intent(app, StoreActivity.class).putExtra("from", "launch"));
        StoreRule.bridge(activity).changeNormalMode();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_CHANGE_MODE");
        // Already in normal mode, the same tag holds a plain MessageDialog rather than a
        // confirmation, and no activity is started.
        assertEquals("unnamed.MessageDialog", dialog.getClass().getName());
        assertEquals(null, nextStarted());
    }
}
