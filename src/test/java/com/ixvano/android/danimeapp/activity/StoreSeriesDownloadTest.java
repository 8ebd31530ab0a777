/*
 * Serves video_play_info from a local content server and drives launchSeriesDownloader through its
 * confirmation dialog. In the first test every request gets the error answer. The test waits for
 * the play-info failure toast, then checks the query that was sent and that no download row
 * exists. In the second test, each part id gets episode data and, except for an id ending in 3, an
 * address carrying the next id. The test polls the downloads table until all three ids are queued.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.ixvano.android.danimeapp.downloads.AnimeDownloadFailureReason;
import com.ixvano.android.danimeapp.downloads.DownloadFixture;
import com.ixvano.android.danimeapp.downloads.Downloads;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import animeserver.ContentServer;

/**
 * The page's launchSeriesDownloader asks to download the series; signed out, video_play_info answers "login
 * required" (86); for a member it gives each episode and the next one's address, and every episode is queued.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSeriesDownloadTest {
    @Rule public final StoreRule store = new StoreRule();
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void seriesDownloadStopsAtTheLoginAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadFixture.online();
        ContentServer server = new ContentServer(folder.getRoot());
        // A one-element array lets the handler lambda store the query it received.
        String[] asked = new String[1];
        server.handle("/animestore/rest/video_play_info", ex -> {
            asked[0] = ex.getRequestURI().getQuery();
            return "{\"error\":{\"code\":\"86\"}}";
        });
        downloadSeriesFromThePage(server);
        String failed = AnimeDownloadFailureReason.GET_VIDEO_PLAY_INFO_FAILED.getMessage();
        for (int i = 0; i < 100 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // The first request asks for the given id as partId with viewType 2.
        assertEquals("partId=12345001&viewType=2", asked[0]);
        try (Cursor c = app.getContentResolver().query(Downloads.CONTENT_URI, null, null, null, null)) {
            assertFalse(c.moveToFirst());
        }
    }

    @Test
    public void seriesDownloadQueuesEveryEpisodeOfTheSeries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadFixture.online();
        ContentServer server = new ContentServer(folder.getRoot());
        server.handle("/animestore/rest/video_play_info", ex -> {
            // Takes the digits after partId= from the query, so "partId=12345001&viewType=2" gives
            // "12345001".
            String id = ex.getRequestURI().getQuery().replaceAll(".*partId=(\\d+).*", "$1");
            // For 12345001 the next address carries 12345002; for 12345003 the field is left out.
            // That ends the chain after three episodes.
            String next = id.endsWith("3") ? "" : ",\"nextContentInfoUri\":\"http://127.0.0.1:9/info?partId=" + (Long.parseLong(id) + 1) + "\"";
            return "{\"data\":{\"partId\":\"" + id + "\",\"workTitle\":\"Series\",\"workTitleKana\":\"s\",\"mainKeyVisualPath\":\"k\","
                    + "\"partTitle\":\"Ep\",\"mainScenePath\":\"e\",\"partIndex\":1,\"oneTimeKey\":\"k\",\"partMeasureSecond\":1400,"
                    + "\"movieFileSize\":37000,\"title\":\"Episode " + id + "\",\"mpdUrl\":\"http://127.0.0.1:9/v/1.mpd\",\"licenseUrl\":\"l\","
                    + "\"customDataUrl\":\"c\"" + next + "}}";
        });
        downloadSeriesFromThePage(server);
        StringBuilder queued = new StringBuilder();
        // Each round rebuilds the list from the table sorted by content_id, and stops once
        // 12345003 appears.
        for (int i = 0; i < 100 && queued.indexOf("12345003") < 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            queued.setLength(0);
            try (Cursor c = app.getContentResolver().query(Downloads.CONTENT_URI, null, null, null, "content_id")) {
                while (c.moveToNext()) {
                    queued.append(c.getString(c.getColumnIndexOrThrow("content_id"))).append(' ');
                }
            }
        }
        // The trailing space comes from appending one after every id.
        assertEquals("12345001 12345002 12345003 ", queued.toString());
    }

    /** Points the app at the server, calls the page's launchSeriesDownloader and confirms its dialog. */
    private void downloadSeriesFromThePage(ContentServer server) throws Exception {
        store.serve(server);
        StoreRule.bridge(store.open(new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class)))
                .launchSeriesDownloader("12345001");
        AlertDialog dialog = null;
        // Polls up to 100 rounds of 50 ms for the confirmation dialog, then presses its positive
        // button to start the series download.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
