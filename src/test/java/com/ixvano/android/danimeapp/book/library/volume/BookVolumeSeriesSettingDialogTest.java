package com.ixvano.android.danimeapp.book.library.volume;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.activity.StoreActivity;
import com.ixvano.android.danimeapp.book.library.BookServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest.waitFor;

/** F12: the series settings of a volume list open the series' sales page, and archive the series on the server. */
@RunWith(RobolectricTestRunner.class)
public class BookVolumeSeriesSettingDialogTest {
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s -> s.addVolume("v1", "t1", "Series A", 1)
            .put("volume_detail_url_content", "https://store.example/series/t1"));

    @Test
    public void salesPageAndArchiveFromSeriesSettings() throws Exception {
        BookLibraryVolumeActivity volumes = BookVolumeOpenTest.openVolumes();
        volumes.findViewById(R.id.series_setting_view).performClick();
        Intent settings = shadowOf(volumes).getNextStartedActivity();
        BookVolumeSeriesSettingDialog sales = Robolectric.buildActivity(BookVolumeSeriesSettingDialog.class, settings).setup().get();
        sales.findViewById(R.id.series_sales_page_btn).performClick();
        Intent store = shadowOf(sales).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("https://store.example/series/t1", store.getStringExtra("url"));

        volumes.findViewById(R.id.series_setting_view).performClick();
        settings = shadowOf(volumes).getNextStartedActivity();
        BookVolumeSeriesSettingDialog dialog = Robolectric.buildActivity(BookVolumeSeriesSettingDialog.class, settings).setup().get();
        dialog.findViewById(R.id.pick_out_from_archive_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.volumes.get(0).optInt("archive_status") == 1 && dialog.isFinishing());
        assertEquals(1, server.volumes.get(0).optInt("archive_status"));
        assertEquals(true, dialog.isFinishing());
    }
}
