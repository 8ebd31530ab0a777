/*
 * Seeds one downloaded content row with an old series name and serves a download_info endpoint
 * from a local ContentServer. It then opens the store, waits for the refresh dialog and accepts
 * it. Finally it polls the content provider until the row carries the server's series name, and
 * checks that the request body named the content id and that the notified flag was saved to the
 * default preferences.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.downloads.DownloadFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import animeserver.ContentServer;

/** At the launch page the store offers to refresh old downloads; OK fetches download_info and rewrites the rows. */
@RunWith(RobolectricTestRunner.class)
public class DownloadInfoUpdateTest {
    @Rule public final StoreRule store = new StoreRule();
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void acceptedDialogRefreshesTheOldDownloadsFromTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadFixture.online();
        ContentServer server = new ContentServer(folder.getRoot());
        // A one-element array lets the handler lambda hand the request body back, since a lambda
        // may only capture effectively final locals.
        String[] asked = new String[1];
        server.handle("/animestore/rest/download_info", ex -> {
            // The \A delimiter makes Scanner return the whole request body as one token.
            asked[0] = new java.util.Scanner(ex.getRequestBody()).useDelimiter("\\A").next();
            // The reply holds one record for the same content id 12345001, with series name New,
            // so the refresh can be seen in that row.
            return "{\"contentData\":[{\"contentId\":\"12345001\",\"keyVisualUri\":\"http://127.0.0.1:9/k.png\","
                    + "\"episodeVisualUri\":\"http://127.0.0.1:9/e.png\",\"seriesName\":\"New\",\"seriesKana\":\"n\","
                    + "\"episodeName\":\"Ep\",\"episodeNumber\":\"1\",\"episodeSortOrder\":\"1\",\"episodeMeasure\":\"1400\"}]}";
        });
        store.serve(server);
        ContentValues old = new ContentValues();
        old.put("content_id", "12345001");
        old.put("series_name", "Old");
        // The expiry is one day (86,400,000 ms) ahead, so the seeded row is still within its
        // licence when the store looks at it.
        old.put("license_expiration_date", System.currentTimeMillis() + 86400000L);
        app.getContentResolver().insert(Contents.CONTENT_URI, old);

        store.open(new Intent(app, StoreActivity.class));
        AlertDialog dialog = null;
        // Polls up to 100 times at 50 ms (about 5 s), draining the main looper each round, and
        // picks the dialog by its message. If none appears, dialog stays null and the click below
        // throws.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
                if (app.getString(R.string.dialog_message_download_contents_update).equals(shadowOf((AlertDialog) shown).getMessage())) {
                    dialog = (AlertDialog) shown;
                }
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String name = null;
        // Only one row was inserted, so the first row is the one read; the loop stops as soon as
        // it reads New, or after about 5 s.
        for (int i = 0; i < 100 && !"New".equals(name); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            try (Cursor c = app.getContentResolver().query(Contents.CONTENT_URI, null, null, null, null)) {
                c.moveToFirst();
                name = c.getString(c.getColumnIndexOrThrow("series_name"));
            }
        }
        assertEquals("New", name);
        // The request body must carry the content id as a contentId=12345001 field.
        assertTrue(asked[0].contains("contentId=12345001"));
        // Gives the work after the refresh another 200 ms before the flag is read from the default
        // preferences file.
        Thread.sleep(200);
        assertTrue(app.getSharedPreferences(app.getPackageName() + "_preferences", 0).contains("isNotifiedDownloadInfo"));
    }
}
