package com.ixvano.android.danimeapp.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.util.ContextUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import animeserver.ContentServer;

/** D7, H5: a queued row is downloaded by DownloadService from the content server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ContentServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        File root = folder.newFolder("cdn");
        File dir = new File(root, "v");
        dir.mkdirs();
        Files.write(new File(dir, "1.mpd").toPath(), ("<MPD><Period>"
                + "<AdaptationSet><Representation mimeType=\"video/mp4\" bandwidth=\"500\"><BaseURL>v.mp4</BaseURL></Representation></AdaptationSet>"
                + "<AdaptationSet><Representation mimeType=\"audio/mp4\" bandwidth=\"64\"><BaseURL>a.mp4</BaseURL></Representation></AdaptationSet>"
                + "</Period></MPD>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "v.mp4").toPath(), new byte[30000]);
        Files.write(new File(dir, "a.mp4").toPath(), new byte[7000]);
        server = new ContentServer(root);
        base = server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void queuedEpisodeIsDownloadedAndNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("content_id", "12345001");
        values.put("series_id", "12345");
        values.put("content_title", "Episode 1");
        values.put("content_destination", ContextUtils.getContentsDir(app).toString());
        values.put("mpd_url", base + "/v/1.mpd");
        values.put("quality", 1);
        Uri row = app.getContentResolver().insert(Downloads.CONTENT_URI, values);
        assertNotNull(row);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        int status = 0;
        for (int i = 0; i < 200 && status != 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            try (Cursor c = app.getContentResolver().query(row, null, null, null, null)) {
                c.moveToFirst();
                status = c.getInt(c.getColumnIndexOrThrow("status"));
            }
        }
        assertEquals(200, status);
        assertEquals(30000, ContextUtils.getMp4FilePath(app, 0, "12345001").length());
        assertEquals(7000, ContextUtils.getMp4FilePath(app, 1, "12345001").length());
        String mpd = new String(Files.readAllBytes(ContextUtils.getMpdFilePath(app, "12345001").toPath()), StandardCharsets.UTF_8);
        assertTrue(mpd, mpd.contains("video_12345001.mp4") && mpd.contains("audio_12345001.mp4"));
        try (Cursor c = app.getContentResolver().query(Contents.CONTENT_URI, null, "content_id = ?", new String[]{"12345001"}, null)) {
            assertEquals(1, c.getCount());
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        int id = (int) ContentUris.parseId(row);
        for (int i = 0; i < 100 && shadowOf(nm).getNotification("COMPLETED", id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Notification done = shadowOf(nm).getNotification("COMPLETED", id);
        assertEquals(app.getString(R.string.status_success), done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Episode 1", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
