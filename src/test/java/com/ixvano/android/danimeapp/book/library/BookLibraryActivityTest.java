/*
 * Opens the book library against a BookServerRule serving four volumes and checks that the synced
 * library and its series grid leave out the archived one. openLibraryController waits until the
 * series fragment replaces whatever the container showed first. The second test walks grid cell,
 * then volume list, then a volume's menu, then its detail, and waits for "read" to reach the
 * server. waitFor is the shared polling helper that other book tests import. It returns quietly on
 * timeout, leaving the failure to the assertion that follows it.
 */
package com.ixvano.android.danimeapp.book.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.library.volume.BookLibraryVolumeActivity;
import com.ixvano.android.danimeapp.book.library.volume.BookVolumeDetailActivity;

import org.json.JSONObject;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import unnamed.BookSeriesListFragment;

/** The library screen syncs the library from the book API and shows the series grid. */
@RunWith(RobolectricTestRunner.class)
public class BookLibraryActivityTest {
    /**
     * Three series: Series A has v1 and v2, Series B has v3, and Series C's only volume, v4, is
     * archived.
     */
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s -> {
        s.addVolume("v1", "t1", "Series A", 1).put("last_read_unixtime", "1767225600");
        s.addVolume("v2", "t1", "Series A", 2);
        s.addVolume("v3", "t2", "Series B", 1);
        s.addVolume("v4", "t3", "Series C", 1).put("archive_status", 1);
    });

    /**
     * Polls for up to 10 s of wall time, running the main looper's queue and sleeping 50 ms
     * between checks. It neither throws nor reports a timeout, so callers assert again afterwards.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(50);
        }
    }

    /** Opens the library and returns it once its series list shows. */
    public static BookLibraryActivity openLibrary() {
        return openLibraryController().get();
    }

    /** Opens the library and returns its controller once its series list shows. */
    public static ActivityController<BookLibraryActivity> openLibraryController() {
        ActivityController<BookLibraryActivity> controller = Robolectric.buildActivity(BookLibraryActivity.class).setup();
        BookLibraryActivity library = controller.get();
        // The container shows another fragment until the sync is done, so this checks the
        // fragment's type rather than its presence.
        waitFor(() -> library.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BookSeriesListFragment);
        return controller;
    }

    @Test
    public void libraryShowsSeriesFromServer() throws Exception {
        BookLibraryActivity activity = openLibrary();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof BookSeriesListFragment);
        // the archived volume is left out; the two series make two cells of the grid
        assertEquals(3, BookLibrary.Companion.getInstance().getLibraryInformation().getBooks().size());
        RecyclerView grid = shown.getView().findViewById(R.id.book_series_recycler_view);
        // Series A and Series B make two cells; Series C has no visible volume, so it gets none.
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    /** A series cell opens its volumes, a volume's menu its detail, where it is marked read. */
    @Test
    public void seriesOpensVolumesAndDetailMarksRead() throws Exception {
        BookLibraryActivity activity = openLibrary();
        RecyclerView grid = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.book_series_recycler_view);
        // A RecyclerView creates child views only when it is laid out, so the grid is measured and
        // laid out before getChildAt(0).
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookLibraryVolumeActivity.class.getName(), next.getComponent().getClassName());
        BookLibraryVolumeActivity volumes = Robolectric.buildActivity(BookLibraryVolumeActivity.class, next).setup().get();
        waitFor(() -> ((TextView) volumes.findViewById(R.id.series_title)).getText().length() > 0);
        // The first cell is Series A, whose two volumes make the list's two rows.
        assertEquals("Series A", ((TextView) volumes.findViewById(R.id.series_title)).getText().toString());
        RecyclerView list = volumes.findViewById(R.id.book_volume_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).findViewById(R.id.book_volume_list_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = shadowOf(volumes).getNextStartedActivity();
        // The volume's detail; "Mark as read" reaches the server
        BookVolumeDetailActivity d = Robolectric.buildActivity(BookVolumeDetailActivity.class, detail).setup().get();
        TextView title = d.findViewById(R.id.book_title_label);
        // Chooses the server's volume at index 1 when the shown title ends in "2", otherwise index
        // 0. The title check on the next line fails if the choice is wrong.
        JSONObject volume = server.volumes.get(title.getText().toString().endsWith("2") ? 1 : 0);
        assertEquals(volume.getString("book_volume_title"), title.getText().toString());
        d.findViewById(R.id.book_change_read_status_read_btn).performClick();
        // The server updates this same JSON object, so the wait ends once book_reading_completed
        // becomes 2.
        waitFor(() -> volume.optInt("book_reading_completed") == 2);
        assertEquals(2, volume.getInt("book_reading_completed"));
    }
}
