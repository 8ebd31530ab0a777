/*
 * Checks the delete path for a volume that starts out fully downloaded. Before any screen opens,
 * the test writes k1's prerender pack and marks its download complete, so the series' volume list
 * shows the download badge on k1's row and the detail shows the delete area. Confirming the delete
 * removes the stored pack, the badge and the area. The list and detail are opened through helpers
 * shared with the other volume tests. The test waits on the list badge because the delete has not
 * finished when the dialog's click returns.
 */
package com.ixvano.android.danimeapp.book.library.volume;

import static com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest.waitFor;
import static com.ixvano.android.danimeapp.book.library.BookServerRule.comicPack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.library.BookServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import unnamed.DownloadStatus;
import unnamed.DownloadStatusRepository;
import unnamed.PrerenderCache;

/** A downloaded comic keeps its download when its series opens; its detail deletes the download. */
@RunWith(RobolectricTestRunner.class)
public class BookVolumeDeleteTest {
    /**
     * A single volume on the server makes row 0 of the volume list k1 in every helper call below.
     */
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s -> s.addVolume("k1", "t1", "Series A", 1));

    @Test
    public void downloadedVolumeIsDeletedFromItsDetail() {
        // The pack must exist before the list opens, so the list and detail treat k1 as already
        // stored.
        new PrerenderCache("k1").writeBytes(comicPack(1), "configuration_pack.json");
        // Marking k1 COMPLETE_DOWNLOAD in the repository lets the list show the downloaded badge
        // without running a download.
        new DownloadStatusRepository().updateStatuses(Collections.singletonList("k1"), DownloadStatus.COMPLETE_DOWNLOAD, null);
        BookLibraryVolumeActivity volumes = BookVolumeOpenTest.openVolumes();
        BookVolumeDetailActivity detail = BookVolumeDownloadTest.openDetail(volumes);
        // Guards the precondition: if the pack were missing here, the absence checked at the end
        // would prove nothing.
        assertTrue(new PrerenderCache("k1").exists());
        assertTrue(BookVolumeOpenTest.badgeShown(volumes, 0, R.id.book_volume_cell_download_status_view));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.book_delete_download_file_area).getVisibility());
        detail.findViewById(R.id.book_delete_download_file_btn).performClick();
        // Running the main looper lets the click's posted work create the confirmation dialog
        // before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The badge disappears only once the delete reaches the list, so the file checks below
        // must come after this wait.
        waitFor(() -> !BookVolumeOpenTest.badgeShown(volumes, 0, R.id.book_volume_cell_download_status_view));
        assertFalse(new PrerenderCache("k1").exists());
        assertFalse(BookVolumeOpenTest.badgeShown(volumes, 0, R.id.book_volume_cell_download_status_view));
        // With nothing left to delete, the detail hides its delete area entirely (GONE rather than
        // INVISIBLE).
        assertEquals(View.GONE, detail.findViewById(R.id.book_delete_download_file_area).getVisibility());
    }
}
