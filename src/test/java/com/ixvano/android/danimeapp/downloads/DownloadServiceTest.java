/*
 * Runs full downloads against a local ContentServer. queueAndStart inserts a row into the
 * downloads provider and starts DownloadService from the intent the insert produced. awaitStatus
 * then waits for success, after which the test checks the part files, the rewritten MPD, the
 * recorded sizes and the completion notification. The second test serves the parts only through
 * 302 redirects.
 */
package com.ixvano.android.danimeapp.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.activity.PlayerActivity;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.util.ContextUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import animeserver.ContentServer;

/**
 * A row queued in DownloadProvider is downloaded by DownloadService from the content server; its size is the
 * sum of the parts. A tap on the finished download's notification opens the player on it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Each test gets a fresh temporary root, so served files and copies do not leak between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by each test. tearDown stops it, so a test that never assigns it would fail in tearDown.
     */
    private ContentServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void queuedEpisodeIsDownloadedAndNotified() throws Exception {
        DownloadFixture.online();
        // Writes the manifest and parts under the temporary root; server.start() in
        // queueAndStart's argument starts it.
        server = DownloadFixture.cdn(folder.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        Uri row = queueAndStart(app, server.start() + "/v/1.mpd");
        // 200 is the row status for a finished download.
        assertEquals(200, DownloadFixture.awaitStatus(row, 200));
        // Part index 0 is the 30000-byte video and index 1 the 7000-byte audio, matching the sizes
        // cdn() wrote.
        assertEquals(30000, ContextUtils.getMp4FilePath(app, 0, "12345001").length());
        assertEquals(7000, ContextUtils.getMp4FilePath(app, 1, "12345001").length());
        String mpd = new String(Files.readAllBytes(ContextUtils.getMpdFilePath(app, "12345001").toPath()), StandardCharsets.UTF_8);
        // The stored MPD must refer to the local part files by their video_ and audio_ names, not
        // the server's v.mp4 and a.mp4.
        assertTrue(mpd, mpd.contains("video_12345001.mp4") && mpd.contains("audio_12345001.mp4"));
        try (Cursor c = app.getContentResolver().query(Contents.CONTENT_URI, null, "content_id = ?", new String[]{"12345001"}, null)) {
            assertTrue(c.moveToFirst());
            // The content row's file_size is the sum of the parts: 30000 + 7000 = 37000.
            assertEquals(37000, c.getLong(c.getColumnIndexOrThrow("file_size")));
        }
        try (Cursor c = app.getContentResolver().query(row, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The download row keeps the same total in total_content_length.
            assertEquals(37000, c.getLong(c.getColumnIndexOrThrow("total_content_length")));
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The completion notification is posted with tag "COMPLETED" and the download row's id as
        // its id.
        int id = (int) ContentUris.parseId(row);
        // The notification may be posted after the status changes, so the test waits up to 100
        // rounds of 50 ms.
        for (int i = 0; i < 100 && shadowOf(nm).getNotification("COMPLETED", id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Notification done = shadowOf(nm).getNotification("COMPLETED", id);
        assertEquals(app.getString(R.string.status_success), done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Episode 1", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent is the user's tap; idling lets the resulting activity start
        // be recorded.
        done.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("12345001", player.getStringExtra("contentId"));
        // After the tap the download row is gone from the provider.
        try (Cursor c = app.getContentResolver().query(row, null, null, null, null)) {
            assertFalse(c.moveToFirst());
        }
        // The tap also cancels the completion notification.
        assertNull(shadowOf(nm).getNotification("COMPLETED", id));
    }

    @Test
    public void partsMovedByTheCdnAreFetchedFromTheirNewAddress() throws Exception {
        DownloadFixture.online();
        File root = folder.getRoot();
        DownloadFixture.cdn(root);
        new File(root, "r").mkdirs();
        // The manifest is copied to /r/, so its relative BaseURLs resolve to /r/a.mp4 and
        // /r/v.mp4, which only redirect.
        Files.copy(new File(root, "v/1.mpd").toPath(), new File(root, "r/1.mpd").toPath());
        // the CDN answers the parts under /r/ with an absolute redirect to /v/
        server = new ContentServer(root) {
            @Override
            protected void createContexts(HttpServer http) {
                super.createContexts(http);
                for (String part : new String[] {"a.mp4", "v.mp4"}) {
                    http.createContext("/r/" + part, ex -> {
                        // The Location is absolute, built from the server's own url(), and points
                        // at the real file under /v/.
                        ex.getResponseHeaders().set("Location", url() + "/v/" + part);
                        // A length of -1 sends the 302 with no response body.
                        ex.sendResponseHeaders(302, -1);
                        ex.close();
                    });
                }
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        Uri row = queueAndStart(app, server.start() + "/r/1.mpd");
        // The sizes match the /v/ files, so the download followed the redirects to the real parts.
        assertEquals(200, DownloadFixture.awaitStatus(row, 200));
        assertEquals(30000, ContextUtils.getMp4FilePath(app, 0, "12345001").length());
        assertEquals(7000, ContextUtils.getMp4FilePath(app, 1, "12345001").length());
    }

    /** Queues episode 12345001 of the given MPD in DownloadProvider and starts the DownloadService it asks for, as the system would. */
    private static Uri queueAndStart(Application app, String mpdUrl) {
        ContentValues values = new ContentValues();
        values.put("content_id", "12345001");
        values.put("series_id", "12345");
        values.put("content_title", "Episode 1");
        values.put("content_destination", ContextUtils.getContentsDir(app).toString());
        values.put("mpd_url", mpdUrl);
        values.put("quality", 1);
        // The insert records one or more service starts with the application shadow;
        // DownloadService is built from the matching one.
        Uri row = app.getContentResolver().insert(Downloads.CONTENT_URI, values);
        assertNotNull(row);
        Intent started = shadowOf(app).getNextStartedService();
        // Skips started services of other classes until DownloadService appears, or until the
        // queue is empty, which fails the assert below.
        while (started != null && !DownloadService.class.getName().equals(started.getComponent().getClassName())) {
            // the measurement service comes first in a fresh JVM
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        // Runs onStartCommand with flags 0 and start id 1, as the system would deliver the first
        // start.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        return row;
    }
}
