/*
 * Checks moving to the next or previous episode while streaming. Each call to move() serves a JSON
 * file named "next" from a temporary ContentServer. It points the current episode's
 * nextContentInfoUri at that file and calls Playlist.moveTo. The result comes back through
 * whichever listener callback fires: success gives the new content id or null, and errors give
 * "error " plus the minor code.
 */
package com.ixvano.android.danimeapp.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import animeserver.ContentServer;

import com.ixvano.android.danimeapp.contents.ContentRecord;
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingDefinition;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Next/previous episode of a stream is read from the content server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Reassigned by every move() call, so only the last started server is stopped after the test.
     */
    private ContentServer server;

    @After
    public void stop() {
        server.stop();
    }

    /** Moves from a streamed episode whose neighbour info is the given JSON; returns the new id or the error. */
    private String move(String neighbourJson, boolean forward) throws Exception {
        // A fresh temporary root per call, so a second move() in one test serves its own "next"
        // file.
        File root = Files.createTempDirectory("info").toFile();
        Files.write(new File(root, "next").toPath(), neighbourJson.getBytes("UTF-8"));
        server = new ContentServer(root);
        String url = server.start();
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist();
        // The record's JSON gives content id 11111001, an MPD URL on the server and the neighbour
        // URL "<base>/next".
        playlist.setContent(new ContentRecord(context.getContentResolver(), "{\"contentId\":\"11111001\",\"title\":\"Ep 1\","
                + "\"mpdUrl\":\"" + url + "/1.mpd\",\"oneTimeKey\":\"k\",\"customDataUrl\":\"c\",\"licenseUrl\":\"l\","
                + "\"nextContentInfoUri\":\"" + url + "/next\"}", true, false, false));
        // Completed from whichever callback fires first; the test waits on it for at most 10 s.
        CompletableFuture<String> result = new CompletableFuture<>();
        playlist.moveTo(context, forward, "0", QualitySettingDefinition.MIDDLE, new Playlist.OnCompleteListener() {
            public void onSuccess(ContentRecord content) {
                result.complete(content == null ? null : content.getContentId());
            }

            public void onError(String minorCode) {
                result.complete("error " + minorCode);
            }

            public void onError(String minorCode, String message) {
                result.complete("error " + minorCode);
            }

            public void onSslError(int ocspCode, String url) {
                result.complete("ssl " + ocspCode);
            }
        });
        String moved = result.get(10, TimeUnit.SECONDS);
        // On an error or a null result the playlist must still hold 11111001. On success it must
        // hold the id that was returned.
        assertEquals(moved == null || moved.startsWith("error") ? "11111001" : moved, playlist.getContent().getContentId());
        return moved;
    }

    @Test
    public void nextEpisodeComesFromTheServer() throws Exception {
        // resultCode "0" with playback info is accepted, and the playlist moves to 11111002.
        assertEquals("11111002", move("{\"contentId\":\"11111002\",\"resultCode\":\"0\",\"contentPlaybackInfo\":{"
                + "\"title\":\"Ep 2\",\"mpdUrl\":\"m\",\"oneTimeKey\":\"k\",\"customDataUrl\":\"c\",\"licenseUrl\":\"l\"}}", true));
    }

    @Test
    public void refusedOrMissingNeighbourKeepsTheEpisode() throws Exception {
        // resultCode "5" is refused and reported through onError with minor code "101-5".
        assertEquals("error 101-5", move("{\"contentId\":\"11111002\",\"resultCode\":\"5\",\"resultMessage\":\"ended\"}", true));
        // The first server is stopped here because the next move() replaces the field with a new
        // server.
        server.stop();
        // An empty answer, moving backward, gives onSuccess with null, and the episode is kept.
        assertNull(move("{}", false));
    }
}
