/*
 * Checks the volume list's order by volume number. Three volumes are added as 1, 10, 2. By default
 * the list shows k10, k2, k1, which is numeric order; string order would put 10 between 1 and 2.
 * Choosing item 1 in the sort dialog reverses this to k1, k2, k10. rows reads the order by opening
 * each row's detail through its menu and taking the content id from the start intent.
 */
package com.ixvano.android.danimeapp.book.library.volume;

import static com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.library.BookServerRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BookVolumeDetailModalInfo;

/** The volume list is in volume-number order, newest first, and oldest first once that order is chosen. */
@RunWith(RobolectricTestRunner.class)
public class BookVolumeOrderTest {
    /**
     * The insertion order matches neither expected order, so a pass cannot come from the server's
     * order alone.
     */
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s -> {
        s.addVolume("k1", "t1", "Series A", 1);
        s.addVolume("k10", "t1", "Series A", 10);
        s.addVolume("k2", "t1", "Series A", 2);
    });

    /** The content ids of the list's rows, top to bottom, as each row's menu opens its detail. */
    private static List<String> rows(BookLibraryVolumeActivity volumes) {
        RecyclerView list = volumes.findViewById(R.id.book_volume_recycler_view);
        // Measuring and laying out in a 1000 by 2000 box makes the list lay out its rows, so
        // getChildCount includes all three.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each menu click records one start intent, which the wait below consumes before the
            // next row is clicked.
            list.getChildAt(i).findViewById(R.id.book_volume_list_menu).performClick();
            Intent[] started = new Intent[1];
            waitFor(() -> (started[0] = shadowOf(volumes).getNextStartedActivity()) != null);
            // The detail's info travels as the serializable bookVolumeDetailInfo extra, which
            // carries the content id.
            ids.add(((BookVolumeDetailModalInfo) started[0].getSerializableExtra("bookVolumeDetailInfo")).getContentId());
        }
        return ids;
    }

    @Test
    public void volumesFollowTheirNumbers() {
        BookLibraryVolumeActivity volumes = BookVolumeOpenTest.openVolumes();
        assertEquals(List.of("k10", "k2", "k1"), rows(volumes));
        volumes.findViewById(R.id.book_volume_sort_view_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item index 1 of the sort dialog is the oldest-first order.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // The re-sort is not finished when the click returns, so the test waits for k1 to reach
        // the top.
        waitFor(() -> rows(volumes).get(0).equals("k1"));
        assertEquals(List.of("k1", "k2", "k10"), rows(volumes));
    }
}
