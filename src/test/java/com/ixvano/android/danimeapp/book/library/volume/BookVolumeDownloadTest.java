/*
 * Drives a comic download from a volume's detail through BookDownloadService. Robolectric never
 * runs that service by itself, so runServices builds one for each intent the app started. The
 * server serves k1's pack and one page image. The download calls the viewer API, fetches the page
 * and then fails. The test checks that the detail's buttons reset and that the list row gains the
 * failure mark. openDetail and runServices are also used by other volume tests.
 */
package com.ixvano.android.danimeapp.book.library.volume;

import static com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest.waitFor;
import static com.ixvano.android.danimeapp.book.library.BookServerRule.comicPack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.download.BookDownloadService;
import com.ixvano.android.danimeapp.book.library.BookServerRule;
import com.ixvano.android.danimeapp.util.ContextUtils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A comic's Download in its detail runs in the download service; the absent DRM library fails it, the Download
 * button returns and the volume list's row shows the failure mark.
 */
@RunWith(RobolectricTestRunner.class)
public class BookVolumeDownloadTest {
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s -> {
        // The display_limit_at date is set on k1 here, as it is in BookVolumeDownloadCancelTest.
        s.addVolume("k1", "t1", "Series A", 1).put("display_limit_at", "2099-01-01 00:00:00");
        // Content is keyed by volume id and file path; the pack describes one page, and the next
        // entry is that page's file.
        s.content.put("k1/configuration_pack.json", comicPack(1));
        s.content.put("k1/a/0.jpeg", new byte[]{1, 2, 3});
    });

    /** The volume list's first row opens its detail through its menu. */
    static BookVolumeDetailActivity openDetail(BookLibraryVolumeActivity volumes) {
        // Registers StatFs figures for the contents directory: 200000 blocks, with 100000 free and
        // 100000 available. Code that reads storage space there therefore sees room.
        ShadowStatFs.registerStats(ContextUtils.getContentsDir(RuntimeEnvironment.getApplication()), 200000, 100000, 100000);
        RecyclerView list = volumes.findViewById(R.id.book_volume_recycler_view);
        // The menu click only records the detail's start intent; nothing is created until the
        // intent is built below.
        list.getChildAt(0).findViewById(R.id.book_volume_list_menu).performClick();
        Intent[] started = new Intent[1];
        // The start happens asynchronously, so the helper polls until an intent appears, keeping
        // it in a one-element array the lambda can write.
        waitFor(() -> (started[0] = shadowOf(volumes).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(BookVolumeDetailActivity.class, started[0]).setup().get();
    }

    /** The system starts the download service each time the app asks for it. */
    static void runServices() {
        Intent service;
        // Drains the queue of started-service intents; each one gets onCreate and then
        // onStartCommand with flags 0 and start id 1.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(BookDownloadService.class, service).create().startCommand(0, 1);
        }
    }

    @Test
    public void comicDownloadFailsAtDrm() {
        BookLibraryVolumeActivity volumes = BookVolumeOpenTest.openVolumes();
        BookVolumeDetailActivity detail = openDetail(volumes);
        assertFalse(BookVolumeOpenTest.badgeShown(volumes, 0, R.id.book_download_failure_image));
        // The service that the screens start finds the queue empty and stops.
        runServices();
        // Gives the service run above time to end before Download is pressed.
        SystemClock.sleep(300);
        detail.findViewById(R.id.book_download_btn).performClick();
        waitFor(() -> {
            // Download asks for the service after the click, possibly more than once, so each poll
            // also runs newly started services.
            runServices();
            return detail.findViewById(R.id.book_download_btn).getVisibility() == View.VISIBLE
                    && server.requests.contains("GET /content/k1/a/0.jpeg");
        });
        assertTrue(server.requests.contains("PUT /api/volume/viewer"));
        assertTrue(server.requests.contains("GET /content/k1/a/0.jpeg"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.book_download_btn).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.book_downloading_btn).getVisibility());
        // The list row's failure mark updates separately from the detail, so the test waits for
        // it.
        waitFor(() -> BookVolumeOpenTest.badgeShown(volumes, 0, R.id.book_download_failure_image));
        assertTrue(BookVolumeOpenTest.badgeShown(volumes, 0, R.id.book_download_failure_image));
    }
}
