/*
 * Holds one screen test and two Downloader tests. In the screen test, tapping an EPUB row fetches
 * the file from the rule's server and ends with the invalid-licence dialog. The other two drive
 * Downloader directly against endpoints that fail. Their listener queues each error it receives,
 * and the test blocks on that queue with a timeout. Counting the errors shows whether a failure is
 * reported each time and only once.
 */
package com.ixvano.android.danimeapp.book.library.volume;

import static com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.library.BookServerRule;
import com.ixvano.android.danimeapp.util.ContextUtils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.DaniMeError;
import unnamed.Downloader;
import unnamed.FileDownloadListener;

/** An EPUB opened from its row is fetched from the CDN; the absent DRM library ends it with the licence message. */
@RunWith(RobolectricTestRunner.class)
public class BookVolumeEpubDownloadTest {
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s -> {
        // REFLOW makes this volume's download an EPUB fetch rather than a comic pack.
        s.addVolume("n1", "t1", "Novel A", 1).put("content_data_type", "REFLOW");
        // The content key has no path, so the fetch appears in the request log as GET /content/n1.
        s.content.put("n1", "epub".getBytes());
    });

    @Test
    public void epubDownloadEndsWithLicenceMessage() {
        BookLibraryVolumeActivity volumes = BookVolumeOpenTest.openVolumes();
        // Gives the contents directory free space in StatFs, as openDetail does.
        ShadowStatFs.registerStats(ContextUtils.getContentsDir(RuntimeEnvironment.getApplication()), 200000, 100000, 100000);
        RecyclerView list = volumes.findViewById(R.id.book_volume_recycler_view);
        // Here the row itself is tapped, not its menu; that tap starts the download.
        list.getChildAt(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(volumes.getString(R.string.dialog_message_error_download_invalid_license),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(true, server.requests.contains("GET /content/n1"));
        // After the failure, the list no longer counts a download as running.
        assertFalse(volumes.isDownloading());
    }

    /** A downloader that gave up after its ten retries on a closed port gives up again on its next download. */
    @Test
    public void reusedDownloaderGivesUpAgain() throws Exception {
        // Errors arrive on the downloader's thread; a blocking queue hands them to the test
        // thread.
        LinkedBlockingQueue<DaniMeError> errors = new LinkedBlockingQueue<>();
        FileDownloadListener listener = new FileDownloadListener() {
            public void onProgress(int current, int max) {}
            public void onLocationReceived(String originLocation) {}
            public void onCancelled() {}
            public void onError(DaniMeError requestError) { errors.add(requestError); }
        };
        Downloader downloader = new Downloader();
        for (int i = 0; i < 2; i++) {
            // The URL points at port 1 on loopback, the closed port from the test's description,
            // so every attempt fails.
            downloader.startDownload("r1", "http://127.0.0.1:1/r1", listener);
            // The 60 s timeout leaves room for the retries. The second round fails only if the
            // same Downloader still reports an error after giving up once.
            assertNotNull(errors.poll(60, TimeUnit.SECONDS));
        }
    }

    /** A download whose retry after a dropped connection is answered with a server error reports it once and stops. */
    @Test
    public void retryAnsweredWithServerErrorEnds() throws Exception {
        // Port 0 picks a free port, and binding to the loopback address keeps the server local; 50
        // is the connection backlog.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                // i counts accepted connections, and the response for each depends on it.
                for (int i = 0; ; i++) {
                    try (Socket s = socket.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        // Reads request lines up to the blank line that ends the headers, so any
                        // answer follows a complete request.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) { }
                        // The first two connections drop, as on a lost network; the later ones get a 500.
                        if (i >= 2) {
                            // A 500 with an empty body; connections 0 and 1 are closed by
                            // try-with-resources without any answer.
                            s.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes());
                        }
                    }
                }
            } catch (IOException e) {
                // the socket was closed
            }
        }).start();
        LinkedBlockingQueue<DaniMeError> errors = new LinkedBlockingQueue<>();
        Downloader downloader = new Downloader();
        downloader.startDownload("r3", "http://127.0.0.1:" + socket.getLocalPort() + "/r3", new FileDownloadListener() {
            public void onProgress(int current, int max) {}
            public void onLocationReceived(String originLocation) {}
            public void onCancelled() {}
            public void onError(DaniMeError requestError) { errors.add(requestError); }
        });
        assertNotNull(errors.poll(60, TimeUnit.SECONDS));
        // No second error within 8 s shows that the 500 is reported once and not retried into
        // further errors.
        assertNull(errors.poll(8, TimeUnit.SECONDS));
        downloader.cancel();
        // Closing the server socket makes accept throw, which ends the accept thread through the
        // IOException catch.
        socket.close();
    }
}
