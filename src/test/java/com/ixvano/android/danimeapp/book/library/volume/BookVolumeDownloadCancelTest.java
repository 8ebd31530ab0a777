/*
 * Starts a download from a volume's detail, then cancels it through the progress view's cancel
 * button and confirms the dialog. After the cancel, the test runs any download service the app
 * asked for and idles a while. It then checks that the Download button is back and that the viewer
 * API was never called. A viewer call would have meant the queued job for k1 still ran.
 */
package com.ixvano.android.danimeapp.book.library.volume;

import static com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.library.BookServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Cancel on the detail's Downloading button, confirmed, takes the volume out of the download queue. */
@RunWith(RobolectricTestRunner.class)
public class BookVolumeDownloadCancelTest {
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s ->
            s.addVolume("k1", "t1", "Series A", 1).put("display_limit_at", "2099-01-01 00:00:00"));

    @Test
    public void cancelFromDownloadingButton() {
        BookVolumeDetailActivity detail = BookVolumeDownloadTest.openDetail(BookVolumeOpenTest.openVolumes());
        detail.findViewById(R.id.book_download_btn).performClick();
        View downloading = detail.findViewById(R.id.book_downloading_btn);
        // The Downloading view replaces the Download button only after the click's work runs,
        // hence the wait.
        waitFor(() -> downloading.getVisibility() == View.VISIBLE);
        downloading.findViewById(R.id.progress_cancel_button).performClick();
        // The confirmation dialog is created asynchronously, so the test waits for an AlertDialog
        // to be the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> downloading.getVisibility() == View.GONE);
        // Robolectric records started services without running them, so this runs them now; any
        // job still queued for k1 would start here.
        BookVolumeDownloadTest.runServices();
        // Ten rounds of idling with a 50 ms sleep, about half a second, give a job that survived
        // the cancel time to make its request.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(50);
        }
        assertEquals(View.VISIBLE, detail.findViewById(R.id.book_download_btn).getVisibility());
        // In BookVolumeDownloadTest the download sends PUT /api/volume/viewer, so the request's
        // absence here shows no download ran.
        assertFalse(server.requests.contains("PUT /api/volume/viewer"));
    }
}
