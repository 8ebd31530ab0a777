/*
 * Checks that the series grid's order follows the chosen sort and that reading a volume moves its
 * series to the top under the recently-read sort. Series A was read later but bought earlier than
 * Series B, so the two sorts put them in opposite order. The test switches the sort through the
 * sort dialog, then reads Series B's volume in the viewer. It moves each activity controller
 * through pause, stop, restart and resume in the order the screens cover and uncover each other.
 * It finally checks that the library, on resuming, puts Series B first.
 */
package com.ixvano.android.danimeapp.book.library;

import static com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest.waitFor;
import static com.ixvano.android.danimeapp.book.library.BookServerRule.comicPack;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.library.volume.BookLibraryVolumeActivity;
import com.ixvano.android.danimeapp.book.library.volume.BookVolumeOpenTest;
import com.ixvano.android.danimeapp.book.viewer.BookActivity;
import com.ixvano.android.danimeapp.util.ContextUtils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import unnamed.PreferenceKey;
import unnamed.PreferenceStore;


/** "Recently read" puts the series read last first, whatever the order of purchase. */
@RunWith(RobolectricTestRunner.class)
public class BookSeriesSortTest {
    /**
     * Series A's last_read_unixtime (1767312000) is larger than Series B's (1767225600), while B
     * has the later purchase date. B also gets a two-page comic pack and one jpeg, so its volume
     * can open in the viewer.
     */
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s -> {
        s.addVolume("a1", "tA", "Series A", 1).put("last_read_unixtime", "1767312000")
                .put("purchase_date_at", "2026-01-01 00:00:00");
        s.addVolume("b1", "tB", "Series B", 1).put("last_read_unixtime", "1767225600")
                .put("purchase_date_at", "2026-01-02 00:00:00");
        s.content.put("b1/configuration_pack.json", comicPack(2));
        s.content.put("b1/a/0.jpeg", new byte[]{1, 2, 3});
    });

    /** The title of the series that the grid's first cell opens. */
    private static String firstSeries(BookLibraryActivity library) {
        BookLibraryVolumeActivity volumes = BookVolumeOpenTest.openFirstSeries(library);
        TextView title = volumes.findViewById(R.id.series_title);
        waitFor(() -> title.getText().length() > 0);
        return title.getText().toString();
    }

    /**
     * Then Series B's volume is read: its cell opens the volume list (the library paused and stopped behind it), its
     * volume the viewer (the list paused and stopped behind it); the viewer closes, the list closes, and the library,
     * back, puts Series B first.
     */
    @Test
    public void recentlyReadPutsTheLastReadSeriesFirst() {
        // The recently-read sort is on (Remote Config's switch, as the app stores it).
        new PreferenceStore().putBoolean(PreferenceKey.IS_RECENTLY_READ_SORT_METHOD_ENABLED, true);
        ActivityController<BookLibraryActivity> libraryController = BookLibraryActivityTest.openLibraryController();
        BookLibraryActivity library = libraryController.get();
        // Before any sort is chosen, the first cell opens Series B.
        assertEquals("Series B", firstSeries(library));
        View sort = library.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.book_series_sort_view_button);
        sort.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's first item is the read-date sort, as the button's label checked next
        // confirms.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(library.getString(R.string.book_series_sort_read_date), ((TextView) sort).getText().toString());
        // Under the read-date sort, Series A's larger last-read time puts it first.
        assertEquals("Series A", firstSeries(library));

        // Series B is now the second cell, index 1.
        ActivityController<BookLibraryVolumeActivity> volumesController =
                BookVolumeOpenTest.layOutVolumes(BookVolumeOpenTest.startSeries(library, 1));
        // The library is paused and stopped only after the volume list is set up, matching the
        // order in which a covered activity is paused and stopped.
        libraryController.pause().stop();
        BookLibraryVolumeActivity volumes = volumesController.get();
        RecyclerView list = volumes.findViewById(R.id.book_volume_recycler_view);
        // Registers storage figures for the contents directory (200000 blocks, 100000 free, 100000
        // available) before a volume is opened from the list.
        ShadowStatFs.registerStats(ContextUtils.getContentsDir(RuntimeEnvironment.getApplication()), 200000, 100000, 100000);
        list.getChildAt(0).performClick();
        Intent[] started = new Intent[1];
        // The lambda stores the intent in the array, so the loop ends on the first started
        // activity and keeps it.
        waitFor(() -> (started[0] = shadowOf(volumes).getNextStartedActivity()) != null);
        // The list is paused before the viewer is created and stopped after it, the order in which
        // a covering activity starts.
        volumesController.pause();
        ActivityController<BookActivity> viewer = Robolectric.buildActivity(BookActivity.class, started[0]).setup();
        volumesController.stop();
        // The viewer shows an alert dialog while it is open; the test waits for it before closing
        // the viewer.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // Unwinding mirrors the opening: each closing screen is paused, the one beneath restarts
        // and resumes, then the closed one is stopped and destroyed.
        viewer.get().finish();
        viewer.pause();
        volumesController.restart().start().resume();
        viewer.stop().destroy();
        volumes.finish();
        volumesController.pause();
        libraryController.restart().start().resume();
        volumesController.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening Series B's volume has moved it ahead of Series A under the read-date sort.
        assertEquals("Series B", firstSeries(library));
    }
}
