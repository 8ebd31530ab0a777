/*
 * Marks a read volume unread from its detail and checks that its list row keeps its place. k2 is
 * put with book_reading_completed 2, k1 has no such value, and the newest-first list puts k2 in
 * row 0 with the read badge. After the unread button is pressed, the test waits for the server's
 * DELETE and the unread badge. It then confirms rows 0 and 1 open the same volumes as before.
 * menuOpens reads a row's content id from its detail's start intent.
 */
package com.ixvano.android.danimeapp.book.library.volume;

import static com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.library.BookServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BookVolumeDetailModalInfo;

/** A volume marked unread from its detail stays at its row of the volume list, which shows it unread. */
@RunWith(RobolectricTestRunner.class)
public class BookVolumeReadStatusTest {
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s -> {
        s.addVolume("k1", "t1", "Series A", 1);
        // This value is what makes row 0 show the read badge checked below.
        s.addVolume("k2", "t1", "Series A", 2).put("book_reading_completed", 2);
    });

    /**
     * Lays the list out first, as rows does in BookVolumeOrderTest, so getChildAt finds the
     * requested row.
     */
    private static String menuOpens(BookLibraryVolumeActivity volumes, int row) {
        RecyclerView list = volumes.findViewById(R.id.book_volume_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(row).findViewById(R.id.book_volume_list_menu).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(volumes).getNextStartedActivity()) != null);
        return ((BookVolumeDetailModalInfo) started[0].getSerializableExtra("bookVolumeDetailInfo")).getContentId();
    }

    @Test
    public void unreadVolumeKeepsItsRow() {
        BookLibraryVolumeActivity volumes = BookVolumeOpenTest.openVolumes();
        // Records row 1's volume before the change so the order can be compared afterwards.
        String second = menuOpens(volumes, 1);
        RecyclerView list = volumes.findViewById(R.id.book_volume_recycler_view);
        assertTrue(BookVolumeOpenTest.badgeShown(volumes, 0, R.id.book_volume_cell_read_view));
        list.getChildAt(0).findViewById(R.id.book_volume_list_menu).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(volumes).getNextStartedActivity()) != null);
        // Builds the detail from the intent the menu click started, with the same info the app
        // would pass.
        BookVolumeDetailActivity detail = Robolectric.buildActivity(BookVolumeDetailActivity.class, started[0]).setup().get();
        detail.findViewById(R.id.book_change_read_status_unread_btn).performClick();
        // The unread change goes to the server as DELETE /api/volume/read_status; the badge is
        // checked only after that request.
        waitFor(() -> server.requests.contains("DELETE /api/volume/read_status"));
        waitFor(() -> BookVolumeOpenTest.badgeShown(volumes, 0, R.id.book_volume_cell_unread_view));
        assertFalse(BookVolumeOpenTest.badgeShown(volumes, 0, R.id.book_volume_cell_read_view));
        // Row 0 still opens k2, so the status change did not move the volume.
        assertEquals("k2", menuOpens(volumes, 0));
        assertEquals(second, menuOpens(volumes, 1));
    }
}
