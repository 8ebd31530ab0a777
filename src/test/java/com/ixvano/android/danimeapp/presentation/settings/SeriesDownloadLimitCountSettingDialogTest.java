/*
 * Shows the series download limit dialog in a bare activity with a starting count. It checks that
 * the count is split across a tens picker and a units picker and named in the summary. It then
 * changes both pickers and checks the count that the OK button hands to the callback.
 */
package com.ixvano.android.danimeapp.presentation.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixvano.android.danimeapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Settings > series download limit: the two pickers give the count the setting saves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SeriesDownloadLimitCountSettingDialogTest {

    @Test
    public void okSendsTensAndUnitsAsOneCount() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A one-slot array lets the lambda write the result; -1 shows the callback has not run
        // yet.
        final int[] selected = {-1};
        SeriesDownloadLimitCountSettingDialog dialog =
                SeriesDownloadLimitCountSettingDialog.Companion.newInstance(12, number -> selected[0] = number);
        dialog.show(activity.getSupportFragmentManager(), "limit");
        // Runs the show transaction now and idles the looper, so getDialog returns a dialog whose
        // views can be found.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        Dialog shown = dialog.getDialog();
        NumberPicker tens = shown.findViewById(R.id.series_download_setting_dialog_number_picker10);
        NumberPicker units = shown.findViewById(R.id.series_download_setting_dialog_number_picker);
        TextView summary = shown.findViewById(R.id.series_download_setting_dialog_summary);
        // A starting count of 12 shows as 1 on the tens picker and 2 on the units picker.
        assertEquals(1, tens.getValue());
        assertEquals(2, units.getValue());
        assertTrue(summary.getText().toString().contains("12"));

        tens.setValue(2);
        units.setValue(5);
        shown.findViewById(R.id.series_download_setting_dialog_ok_button).performClick();
        // Two tens and five units give 2 * 10 + 5 = 25.
        assertEquals(25, selected[0]);
    }
}
