package com.ixvano.android.danimeapp.book.library;

import static com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.library.volume.BookLibraryVolumeActivity;
import com.ixvano.android.danimeapp.book.library.volume.BookVolumeOpenTest;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** F1: "Recently read" puts the series read last first, whatever the order of purchase. */
@RunWith(RobolectricTestRunner.class)
public class BookSeriesSortTest {
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s -> {
        s.addVolume("a1", "tA", "Series A", 1).put("last_read_unixtime", "1767312000")
                .put("purchase_date_at", "2026-01-01 00:00:00");
        s.addVolume("b1", "tB", "Series B", 1).put("last_read_unixtime", "1767225600")
                .put("purchase_date_at", "2026-01-02 00:00:00");
    });

    /** The title of the series that the grid's first cell opens. */
    private static String firstSeries(BookLibraryActivity library) {
        BookLibraryVolumeActivity volumes = BookVolumeOpenTest.openFirstSeries(library);
        TextView title = volumes.findViewById(R.id.series_title);
        waitFor(() -> title.getText().length() > 0);
        return title.getText().toString();
    }

    @Test
    public void recentlyReadPutsTheLastReadSeriesFirst() {
        BookLibraryActivity library = BookLibraryActivityTest.openLibrary();
        assertEquals("Series B", firstSeries(library));
        View sort = library.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.book_series_sort_view_button);
        sort.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(library.getString(R.string.book_series_sort_read_date), ((TextView) sort).getText().toString());
        assertEquals("Series A", firstSeries(library));
    }
}
