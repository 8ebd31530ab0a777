package com.ixvano.android.danimeapp.book.library.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.activity.StoreActivity;
import com.ixvano.android.danimeapp.book.library.BookLibraryActivity;
import com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest;
import com.ixvano.android.danimeapp.book.library.BookServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.NoSeriesLibraryFragment;

import static com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest.waitFor;

/**
 * The series settings of a volume list open the series' sales page, and archive the series on the server; the
 * library, back after the volume list closes, no longer lists the series.
 */
@RunWith(RobolectricTestRunner.class)
public class BookVolumeSeriesSettingDialogTest {
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s -> s.addVolume("v1", "t1", "Series A", 1)
            .put("volume_detail_url_content", "https://store.example/series/t1"));

    @Test
    public void salesPageAndArchiveFromSeriesSettings() throws Exception {
        ActivityController<BookLibraryActivity> libraryController = BookLibraryActivityTest.openLibraryController();
        BookLibraryActivity library = libraryController.get();
        ActivityController<BookLibraryVolumeActivity> controller = BookVolumeOpenTest.startFirstSeries(library);
        BookLibraryVolumeActivity volumes = controller.get();
        waitFor(() -> ((TextView) volumes.findViewById(R.id.series_title)).getText().length() > 0);
        // The volume list covers the library, which is paused and stopped behind it.
        libraryController.pause().stop();
        volumes.findViewById(R.id.series_setting_view).performClick();
        Intent settings = shadowOf(volumes).getNextStartedActivity();
        BookVolumeSeriesSettingDialog sales = Robolectric.buildActivity(BookVolumeSeriesSettingDialog.class, settings).setup().get();
        sales.findViewById(R.id.series_sales_page_btn).performClick();
        Intent store = shadowOf(sales).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("https://store.example/series/t1", store.getStringExtra("url"));

        volumes.findViewById(R.id.series_setting_view).performClick();
        settings = shadowOf(volumes).getNextStartedActivity();
        // The settings cover the volume list, which is paused and stopped behind them.
        controller.pause();
        BookVolumeSeriesSettingDialog dialog = Robolectric.buildActivity(BookVolumeSeriesSettingDialog.class, settings).setup().get();
        controller.stop();
        dialog.findViewById(R.id.pick_out_from_archive_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.volumes.get(0).optInt("archive_status") == 1 && dialog.isFinishing());
        assertEquals(1, server.volumes.get(0).optInt("archive_status"));
        assertEquals(true, dialog.isFinishing());
        // The archived series' volume list closes, and the library that is back has no series left.
        assertTrue(volumes.isFinishing());
        controller.destroy();
        libraryController.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(library.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NoSeriesLibraryFragment);
    }
}
