package com.ixvano.android.danimeapp.book.library.volume;

import static com.ixvano.android.danimeapp.book.library.BookLibraryActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.library.BookServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * On a tablet: a volume's menu opens its detail, which spans the middle of the screen; the volume, owned without a
 * reading limit, can be read and downloaded, shows no expiry date and how far it was read, and stays open when the tablet
 * is turned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class BookVolumeDetailTabletTest {
    @ClassRule
    public static final BookServerRule server = new BookServerRule(s -> s.addVolume("v1", "t1", "Series A", 1).put("progress", 40));

    @Test
    public void detailOpensOnTablet() {
        BookLibraryVolumeActivity volumes = BookVolumeOpenTest.openVolumes();
        RecyclerView list = volumes.findViewById(R.id.book_volume_recycler_view);
        list.getChildAt(0).findViewById(R.id.book_volume_list_menu).performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(volumes).getNextStartedActivity()) != null);
        ActivityController<BookVolumeDetailActivity> controller =
                Robolectric.buildActivity(BookVolumeDetailActivity.class, started[0]).setup();
        BookVolumeDetailActivity detail = controller.get();
        assertFalse(detail.isFinishing());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.book_limited_time_read_btn).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.book_download_btn).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.book_expiration_area).getVisibility());
        assertEquals(40, ((ProgressBar) detail.findViewById(R.id.book_volume_series_detail_progressbar)).getProgress());
        ConstraintLayout.LayoutParams start = (ConstraintLayout.LayoutParams)
                detail.findViewById(R.id.book_volume_series_detail_dialog_start_line).getLayoutParams();
        assertEquals(0.2f, start.guidePercent, 0.001f);

        // The tablet turned: the detail stays open and shows the same volume.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertFalse(controller.get().isFinishing());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.book_download_btn).getVisibility());
    }
}
