/*
 * Opens Series A's volume list, archives its first row's volume from the detail screen, and checks
 * that the list drops it once it resumes. The volume list's controller is paused and stopped
 * around the detail screen and restarted afterwards, so the refresh happens on resume. The
 * server's stored volume shows archive_status 1 after the confirmation.
 */
package com.ixvano.android.danimeapp.book.library.volume;

import static com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.library.BookServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BookVolumeDetailModalInfo;

/** A volume archived from its detail leaves the volume list that is back after the detail closes. */
@RunWith(RobolectricTestRunner.class)
public class BookVolumeArchiveTest {
    /**
     * Two volumes of one series, so the list starts with two rows.
     */
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s -> {
        s.addVolume("k1", "t1", "Series A", 1);
        s.addVolume("k2", "t1", "Series A", 2);
    });

    @Test
    public void archivedVolumeLeavesTheList() {
        ActivityController<BookLibraryVolumeActivity> controller = BookVolumeOpenTest.openVolumeList();
        BookLibraryVolumeActivity volumes = controller.get();
        RecyclerView list = volumes.findViewById(R.id.book_volume_recycler_view);
        // The first row's menu opens the detail of k2, as the next assertion shows: volume 2 is
        // listed first.
        list.getChildAt(0).findViewById(R.id.book_volume_list_menu).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(volumes).getNextStartedActivity()) != null);
        assertEquals("k2", ((BookVolumeDetailModalInfo) started[0].getSerializableExtra("bookVolumeDetailInfo")).getContentId());
        // The list takes the window's width again (openVolumeList laid it out wider), as it has on the device.
        list.requestLayout();
        // The relayout runs on the main looper, so it is idled before the detail screen is built.
        shadowOf(Looper.getMainLooper()).idle();
        // The detail covers the volume list, which is paused and stopped behind it.
        controller.pause();
        BookVolumeDetailActivity detail = Robolectric.buildActivity(BookVolumeDetailActivity.class, started[0]).setup().get();
        controller.stop();
        detail.findViewById(R.id.book_archive_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        // Index 1 on the server is k2, the volume that was archived.
        assertEquals(1, server.volumes.get(1).optInt("archive_status"));

        // Back on the volume list, which refreshes on resuming; the wait allows for the reload
        // arriving later.
        controller.restart().start().resume();
        waitFor(() -> ((RecyclerView) volumes.findViewById(R.id.book_volume_recycler_view)).getAdapter().getItemCount() == 1);
        RecyclerView shown = volumes.findViewById(R.id.book_volume_recycler_view);
        assertEquals(1, shown.getAdapter().getItemCount());
        shown.getChildAt(0).findViewById(R.id.book_volume_list_menu).performClick();
        waitFor(() -> (started[0] = shadowOf(volumes).getNextStartedActivity()) != null);
        // The only row left is k1, the volume that was not archived.
        assertEquals("k1", ((BookVolumeDetailModalInfo) started[0].getSerializableExtra("bookVolumeDetailInfo")).getContentId());
    }
}
