/*
 * Checks the path taken when a download cannot continue for lack of a network. The download
 * service marks the row, and the test checks for a persisted job for DownloadJobService. When that
 * job runs, it starts DownloadService again only if a network is present.
 */
package com.ixvano.android.danimeapp.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.ixvano.android.danimeapp.util.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** A download stopped by a lost network schedules DownloadJobService, which restarts it once a network is back. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobServiceTest {

    @Test
    public void downloadStoppedOfflineRestartsWhenNetworkReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadFixture.online();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // online() first sets up storage and Wi-Fi. Replacing the capabilities with an empty set
        // then leaves the active network with no transport, so the download cannot proceed.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        ContentValues values = new ContentValues();
        values.put("content_id", "12345001");
        values.put("content_destination", ContextUtils.getContentsDir(app).toString());
        // No content server is started in this test, so the download cannot reach this URL either
        // way.
        values.put("mpd_url", "http://localhost/v/1.mpd");
        Uri row = app.getContentResolver().insert(Downloads.CONTENT_URI, values);
        // The insert asked for DownloadService to be started; the service is built from that
        // intent.
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create();
        // 193 is the status the row settles on when the download stops for lack of a network.
        assertEquals(193, DownloadFixture.awaitStatus(row, 193));
        // The job was scheduled with id 1. Its persisted flag means it is kept across a device
        // reboot.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertTrue(job.isPersisted());
        assertEquals(DownloadJobService.class.getName(), job.getService().getClassName());

        // Drains every service start recorded so far, so the next recorded start can only come
        // from the job.
        while (shadowOf(app).getNextStartedService() != null) {
            // services started so far are not the restart
        }
        // The network still has no transport here, so running the job must not start any service.
        Robolectric.buildService(DownloadJobService.class).create().get().onStartJob(null);
        assertEquals(null, shadowOf(app).peekNextStartedService());
        // Restores Wi-Fi on the active network, so the second run of the job finds a network.
        DownloadFixture.online();
        Robolectric.buildService(DownloadJobService.class).create().get().onStartJob(null);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), restart.getComponent().getClassName());
    }
}
