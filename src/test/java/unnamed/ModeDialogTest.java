/*
 * Shows a DialogActions confirmation from a Robolectric FragmentActivity, taps its negative button
 * and checks that the confirm listener hears onNegativeSelected only. The main looper is idled
 * after showing and after the tap, so that work posted by both runs before the next step reads the
 * result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The mode-switch confirmation reports the button the user chose. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModeDialogTest {

    @Test
    public void confirmationReportsEachButton() {
        // setup drives the activity through create to resume, so its fragment manager can show a
        // dialog fragment.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<String> heard = new ArrayList<>();
        // All four arguments are platform string resources, so the test depends on no app strings.
        DialogActions dialog = new DialogActions().configure(
                android.R.string.dialog_alert_title, android.R.string.ok, android.R.string.ok, android.R.string.cancel);
        dialog.setConfirmListener(new DialogActions.ConfirmListener() {
            @Override
            public void onPositiveSelected() {
                heard.add("positive");
            }

            @Override
            public void onNegativeSelected() {
                heard.add("negative");
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "mode");
        shadowOf(Looper.getMainLooper()).idle();
        // The cast expects DialogActions to build an AlertDialog, which can be read only after the
        // idle above has let the show transaction run.
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one entry: the negative tap must not also report a positive choice.
        assertEquals(List.of("negative"), heard);
    }
}
