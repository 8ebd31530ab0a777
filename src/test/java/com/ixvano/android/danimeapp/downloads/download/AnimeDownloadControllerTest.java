/*
 * Checks that the controller's pause, restart and delete act only on the rows whose content ids
 * are passed in. Rows are queued straight into the downloads provider with only a content id and
 * an MPD URL. After each call, state() reads each row back as "status/control", or as "none" once
 * the row is gone.
 */
package com.ixvano.android.danimeapp.downloads.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ixvano.android.danimeapp.downloads.Downloads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The queue side of the download list's buttons: pause, resume and delete selected downloads. */
@RunWith(RobolectricTestRunner.class)
public class AnimeDownloadControllerTest {

    @Test
    public void pauseResumeAndDeleteChangeOnlyTheSelectedRows() {
        Application app = RuntimeEnvironment.getApplication();
        Uri one = queue(app, "12345001");
        // A second row stays unselected throughout, to show that each call touches only the listed
        // content id.
        Uri two = queue(app, "12345002");
        AnimeDownloadController controller = new AnimeDownloadController(app);

        controller.pauseRunningDownload(Collections.singletonList("12345001"));
        // Pausing sets status 194 and control 1 on the selected row. The other row keeps its
        // insert state, 190 with a null control.
        assertEquals("194/1", state(app, one));
        assertEquals("190/null", state(app, two));

        // Drains the starts recorded by the inserts, so the next recorded start must come from
        // restartDownload.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services the inserts started
        }
        controller.restartDownload(Collections.singletonList("12345001"));
        // Restarting puts the row back to status 190 with control 0 and asks for DownloadService
        // to be started.
        assertEquals("190/0", state(app, one));
        assertEquals("com.ixvano.android.danimeapp.downloads.DownloadService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        controller.deleteDownloads(Collections.singletonList("12345002"));
        // Deleting removes only the row for 12345002; the restarted row still reads 190/0.
        assertEquals("none", state(app, two));
        assertEquals("190/0", state(app, one));
    }

    private static Uri queue(Application app, String contentId) {
        ContentValues values = new ContentValues();
        values.put("content_id", contentId);
        values.put("mpd_url", "http://localhost/v/1.mpd");
        return app.getContentResolver().insert(Downloads.CONTENT_URI, values);
    }

    /**
     * Reads the row as "status/control". A null control prints as "null", and a missing row
     * returns "none".
     */
    private static String state(Application app, Uri row) {
        try (Cursor c = app.getContentResolver().query(row, null, null, null, null)) {
            if (!c.moveToFirst()) {
                return "none";
            }
            int control = c.getColumnIndexOrThrow("control");
            return c.getInt(c.getColumnIndexOrThrow("status")) + "/" + (c.isNull(control) ? "null" : c.getInt(control));
        }
    }
}
