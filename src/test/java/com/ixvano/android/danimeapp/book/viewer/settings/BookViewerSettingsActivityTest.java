/*
 * Tests the book-viewer settings activity under Robolectric. open() starts it with a content id, a
 * content type and a ReaderSettings extra, and keeps the controller so a test can later drive a
 * configuration change on the same instance. The fixed-layout test opens the page-operation
 * screen, rotates, and picks SWIPE_ONLY in the dialog. It then checks the stored setting and the
 * activity result. The reflow test checks only that the page-operation preference is disabled.
 */
package com.ixvano.android.danimeapp.book.viewer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;
import org.robolectric.RuntimeEnvironment;

import com.ixvano.android.danimeapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.ContentType;
import unnamed.ReaderSettings;

/** The page-turn setting of a fixed-layout book is changed (the screen turned meanwhile) and the viewer is told so. */
@RunWith(RobolectricTestRunner.class)
public class BookViewerSettingsActivityTest {

    /**
     * Held so that the swipe test can call configurationChange on the controller that open()
     * built.
     */
    private ActivityController<BookViewerSettingsActivity> c;

    private BookViewerSettingsActivity open(ContentType type, ReaderSettings settings) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookViewerSettingsActivity.class)
                .putExtra("contentId", "c1").putExtra("contentDataType", type).putExtra("pageOperation", settings);
        c = Robolectric.buildActivity(BookViewerSettingsActivity.class, intent);
        // setup() takes the activity through create, start and resume before the main looper is
        // idled.
        c.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * Returns whatever fragment sits in the settings container now; after the click below that is
     * the page-operation fragment, not the first screen.
     */
    private static PreferenceFragmentCompat shown(BookViewerSettingsActivity a) {
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(R.id.book_viewer_settings_content);
    }

    @Test
    public void swipeOnlyIsSavedAndTheViewerIsToldToRefresh() {
        ReaderSettings settings = new ReaderSettings();
        BookViewerSettingsActivity activity = open(ContentType.FIX, settings);
        shown(activity).findPreference("pref_book_page_operation").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the screen keeps the screen and its open page-turn settings (a recreated one closes itself).
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame shows the activity handled the change itself rather than being replaced by a
        // new instance.
        assertSame(activity, c.get());
        assertFalse(activity.isFinishing());
        assertTrue(shown(activity) instanceof BookPageOperationFragment);
        shown(activity).findPreference("pref_book_page_operation_horizontal").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.book_page_operation_modal_list);
        // The list position is the enum ordinal, so the dialog's rows must follow ActionRunner's
        // declaration order.
        list.setItemChecked(ReaderSettings.ActionRunner.SWIPE_ONLY.ordinal(), true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A freshly built ReaderSettings already reads SWIPE_ONLY, so the choice was saved where
        // any new instance picks it up.
        assertEquals(ReaderSettings.ActionRunner.SWIPE_ONLY, new ReaderSettings().primaryType());
        // The secondary type of the instance passed in is expected to stay TAP_AND_SWIPE.
        assertEquals(ReaderSettings.ActionRunner.TAP_AND_SWIPE, settings.secondaryType());
        // The activity is expected to have set result code 10.
        assertEquals(10, shadowOf(activity).getResultCode());
    }

    @Test
    public void novelsCannotChangeThePageTurn() {
        BookViewerSettingsActivity activity = open(ContentType.REFLOW, new ReaderSettings());
        // For REFLOW content the page-operation preference is shown but disabled.
        assertFalse(shown(activity).findPreference("pref_book_page_operation").isEnabled());
    }
}
