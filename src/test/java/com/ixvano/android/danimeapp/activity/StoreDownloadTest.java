/*
 * Queues one episode through the page's launchDownloader. The manifest and images come from a
 * local content server, and the licence URL points at a server that refuses. The test waits until
 * the download service has been started and the licence server has been asked. It then checks the
 * start toast, exactly one licence request, and the download row's stored status and null
 * expiration date.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.downloads.DownloadFixture;
import com.ixvano.android.danimeapp.downloads.DownloadService;
import com.ixvano.android.danimeapp.downloads.Downloads;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import animeserver.ContentServer;
import licenseserver.RefusingLicenseServer;

/** The store page's launchDownloader queues an episode; the licence server refuses its licence. */
@RunWith(RobolectricTestRunner.class)
public class StoreDownloadTest {
    @Rule public final StoreRule store = new StoreRule();
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void launchDownloaderQueuesAndLicenceIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadFixture.online();
        ContentServer cdn = DownloadFixture.cdn(folder.getRoot());
        RefusingLicenseServer licence = new RefusingLicenseServer();
        // The content server's base address is used for both the images and the manifest URL in
        // the request below.
        String base = store.start(cdn);
        String licenceUrl = store.start(licence);
        // Built directly rather than through store.open, so StoreRule's last activity and last
        // loaded URL are left untouched; the bridge is read from this activity.
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
        String json = "{\"contentId\":\"12345001\",\"title\":\"Ep 1\",\"seriesName\":\"S\",\"seriesKana\":\"s\","
                + "\"keyVisualUrl\":\"" + base + "/k.png\",\"episodeName\":\"E\",\"episodeNumber\":\"1\",\"episodeMeasure\":1400,"
                + "\"episodeVisualUrl\":\"" + base + "/e.png\",\"episodeSortOrder\":1,\"mpdUrl\":\"" + base + "/v/1.mpd\","
                + "\"licenseUrl\":\"" + licenceUrl + "\",\"customDataUrl\":\"" + licenceUrl + "\",\"oneTimeKey\":\"o\",\"contentLength\":37000}";
        StoreRule.bridge(activity).launchDownloader(URLEncoder.encode(json, "UTF-8"));

        Intent service = null;
        // Up to 100 rounds of 50 ms, ending only when the service has been seen and the licence
        // server has been asked. getNextStartedService consumes each intent, so the download
        // service intent is kept on first sight and other started services are passed over.
        for (int i = 0; i < 100 && (service == null || licence.requestCount == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (service == null && next != null && next.getComponent().getClassName().equals(DownloadService.class.getName())) {
                service = next;
            }
        }
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(app.getString(R.string.toast_download_start), ShadowToast.getTextOfLatestToast());
        // Exactly one request: the refusal is not retried within this wait.
        assertEquals(1, licence.requestCount);
        // Gives background download work time to write its state after the refusal before the row
        // is read.
        Thread.sleep(300);
        try (Cursor c = app.getContentResolver().query(Downloads.CONTENT_URI, null, "content_id = ?", new String[]{"12345001"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(190, c.getInt(c.getColumnIndexOrThrow("status")));
            assertTrue(c.isNull(c.getColumnIndexOrThrow("license_expiration_date")));
        }
    }
}
