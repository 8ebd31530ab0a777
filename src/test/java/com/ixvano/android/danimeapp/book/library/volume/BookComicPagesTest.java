package com.ixvano.android.danimeapp.book.library.volume;

import static com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.viewer.BookActivity;
import com.ixvano.android.danimeapp.util.ContextUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import bookserver.BookApiServer;

/** F6: a comic opened through BookLoader requests its first page image; the absent DRM library refuses to decrypt it. */
@RunWith(RobolectricTestRunner.class)
public class BookComicPagesTest {
    static final BookApiServer server = new BookApiServer();

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty(AccessPoint.SERVER_PROPERTY, server.start());
        server.addVolume("v1", "t1", "Series A", 1);
        server.content.put("v1/configuration_pack.json", ("{\"configuration\":{\"contents\":[{\"file\":\"a\",\"type\":\"jpeg\"}]},"
                + "\"a\":{\"FileLinkInfo\":{\"PageCount\":2},\"FixedLayoutSpec\":{\"PageSide\":0,\"RenditionLayout\":0,"
                + "\"DeviceOrientation\":0,\"RenditionSpread\":0,\"AccessOrientation\":0,\"AccessScroll\":0}}}").getBytes());
        server.content.put("v1/a/0.jpeg", new byte[]{1, 2, 3});
    }

    @AfterClass
    public static void stop() {
        server.stop();
        System.clearProperty(AccessPoint.SERVER_PROPERTY);
    }

    @Test
    public void comicRequestsItsPage() {
        BookLibraryVolumeActivity volumes = BookVolumeOpenTest.openVolumes();
        ShadowStatFs.registerStats(ContextUtils.getContentsDir(RuntimeEnvironment.getApplication()), 200000, 100000, 100000);
        RecyclerView list = volumes.findViewById(R.id.book_volume_recycler_view);
        list.getChildAt(0).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(volumes).getNextStartedActivity()) != null);
        BookActivity viewer = Robolectric.buildActivity(BookActivity.class, started[0]).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(server.requests.contains("GET /content/v1/a/0.jpeg"));
        assertEquals(viewer.getString(R.string.dialog_message_error_book_unsupported_device),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
