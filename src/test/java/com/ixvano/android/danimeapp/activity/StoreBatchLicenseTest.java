/*
 * Checks the page's batch-licence call for one downloaded episode. The test seeds a content row
 * with the series name "Old" and puts a manifest where the app looks for that episode. A local
 * content server answers the licence-metadata request, and the licence URL in that reply points at
 * a server that refuses. After calling batchLicense through the bridge, the test polls the licence
 * manager until no batch is running. It then checks that the row took the refreshed series name
 * while its expiration date stayed null.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.downloads.DownloadFixture;
import com.ixvano.android.danimeapp.drm.LicenseManager;
import com.ixvano.android.danimeapp.util.ContextUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import animeserver.ContentServer;
import licenseserver.RefusingLicenseServer;

/** The page's batchLicense renews the licences of downloaded episodes: their data is refreshed, the licence server refuses. */
@RunWith(RobolectricTestRunner.class)
public class StoreBatchLicenseTest {
    @Rule public final StoreRule store = new StoreRule();
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void batchLicenseRefreshesTheEpisodeAndTheLicenceIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadFixture.online();
        ContentServer server = DownloadFixture.cdn(folder.getRoot());
        RefusingLicenseServer licence = new RefusingLicenseServer();
        // start returns the address the refusing licence server listens on; it is spliced into the
        // metadata reply as both licenseUrl and customDataUrl.
        String licenceUrl = store.start(licence);
        // The single entry's contentId matches the seeded row, and its seriesName "New" differs
        // from the stored "Old", so the final assertion can tell that the row was rewritten from
        // this reply.
        server.handle("/animestore/rest/license_meta", ex -> "{\"resultCode\":\"0\",\"contentIds\":[{\"contentId\":\"12345001\","
                + "\"title\":\"T\",\"seriesName\":\"New\",\"seriesKana\":\"n\",\"keyVisualUrl\":\"http://127.0.0.1:9/k.png\","
                + "\"episodeName\":\"E\",\"episodeNumber\":\"1\",\"episodeMeasure\":1400,\"episodeVisualUrl\":\"http://127.0.0.1:9/e.png\","
                + "\"episodeSortOrder\":1,\"licenseUrl\":\"" + licenceUrl + "\",\"customDataUrl\":\"" + licenceUrl + "\",\"oneTimeKey\":\"o\"}]}");
        store.serve(server);
        ContentValues row = new ContentValues();
        row.put("content_id", "12345001");
        row.put("series_name", "Old");
        app.getContentResolver().insert(Contents.CONTENT_URI, row);
        File mpd = ContextUtils.getMpdFilePath(app, "12345001");
        mpd.getParentFile().mkdirs();
        // The manifest comes from the folder the content server was built on and goes to the path
        // the app resolves for this content id, so the episode counts as downloaded.
        Files.copy(new File(folder.getRoot(), "v/1.mpd").toPath(), mpd.toPath());

        StoreActivity activity = store.open(new Intent(app, StoreActivity.class));
        StoreRule.bridge(activity).batchLicense("12345001");
        // The hand-on to MyContentsActivity happens on the call itself, before the licence work
        // ends, so it is checked straight away.
        assertEquals(MyContentsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        LicenseManager manager = LicenseManager.getInstance(app);
        // Up to 200 rounds of 50 ms, about 10 s in all, idling the main looper each round so
        // posted callbacks run; the loop ends early once no batch is running.
        for (int i = 0; i < 200 && manager.isRunningBatchLicense(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(manager.isRunningBatchLicense());
        // At least one request shows that the refusing server was really asked, not skipped.
        assertTrue(licence.requestCount >= 1);
        try (Cursor c = app.getContentResolver().query(Contents.CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("New", c.getString(c.getColumnIndexOrThrow("series_name")));
            // A null expiration date shows the refused licence recorded no expiry even though the
            // metadata was applied.
            assertTrue(c.isNull(c.getColumnIndexOrThrow("license_expiration_date")));
        }
    }
}
