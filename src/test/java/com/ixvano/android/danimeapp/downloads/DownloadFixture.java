/*
 * Puts the Robolectric environment into the state the download tests need. online() mounts
 * external storage, gives the contents directory free space and makes the active network Wi-Fi.
 * cdn() writes a small DASH manifest and its two media parts for a ContentServer to serve.
 * awaitStatus() lets the main looper and the download threads run until a row in the downloads
 * provider reaches a wanted status.
 */
package com.ixvano.android.danimeapp.downloads;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import com.ixvano.android.danimeapp.util.ContextUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import animeserver.ContentServer;

/** Test setting for the download tests: storage mounted with 400 MB free, Wi-Fi up, an episode on a content server. */
public final class DownloadFixture {
    private DownloadFixture() {
    }

    public static void online() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The three counts are blocks, in the order total, free and available: 200000 total, with
        // 100000 free and 100000 available.
        ShadowStatFs.registerStats(ContextUtils.getContentsDir(RuntimeEnvironment.getApplication()), 200000, 100000, 100000);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The Wi-Fi capabilities are attached to whatever network the shadow reports as active, so
        // code that checks the active network's transports sees Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    /** Writes /v/1.mpd (audio 7000 bytes, video 30000 bytes) under root; the server is not started yet. */
    public static ContentServer cdn(File root) throws Exception {
        File dir = new File(root, "v");
        dir.mkdirs();
        // The video set carries the ContentProtection element and comes before the audio set. The
        // part sizes written below are the byte counts the download tests later assert.
        Files.write(new File(dir, "1.mpd").toPath(), ("<MPD><Period>"
                + "<AdaptationSet><ContentProtection default_KID=\"k1\"/><Representation mimeType=\"video/mp4\" bandwidth=\"500\"><BaseURL>v.mp4</BaseURL></Representation></AdaptationSet>"
                + "<AdaptationSet><Representation mimeType=\"audio/mp4\" bandwidth=\"64\"><BaseURL>a.mp4</BaseURL></Representation></AdaptationSet>"
                + "</Period></MPD>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "v.mp4").toPath(), new byte[30000]);
        Files.write(new File(dir, "a.mp4").toPath(), new byte[7000]);
        // The returned server is not listening yet. Callers call start(), which returns the base
        // URL the "/v/1.mpd" path is appended to.
        return new ContentServer(root);
    }

    /** Runs the main looper until the row's status is the one wanted (or 10 s pass); returns the status. */
    public static int awaitStatus(Uri row, int wanted) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // -1 stands for "no status read yet"; it is also what a missing or deleted row yields.
        int status = -1;
        // The loop runs at most 200 rounds of 50 ms, about 10 s. The caller compares the returned
        // value with the wanted status to detect a timeout.
        for (int i = 0; i < 200 && status != wanted; i++) {
            // Idling the main looper runs work the service posted to the main thread; the sleep
            // gives background download threads time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            try (Cursor c = app.getContentResolver().query(row, null, null, null, null)) {
                // When the row has been deleted, moveToFirst fails and the status is -1.
                status = c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow("status")) : -1;
            }
        }
        return status;
    }
}
