/*
 * Seeds the downloads and contents providers, opens MyContentsActivity and reads its lists as text
 * through texts, which appends a | after every TextView's text. The lists fill asynchronously, so
 * each test polls: idle the main looper, sleep 50 ms, and retry up to 40 times, about two seconds
 * in all. The delete test selects two rows in edit mode and deletes them through a confirmation
 * dialog. It then checks that the remaining row survives a screen turn with the same activity
 * instance and tab.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.android.material.tabs.TabLayout;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.downloads.Downloads;
import com.ixvano.android.danimeapp.util.ContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** My contents opens on the series tab and lists the series of a queued episode; deleted episodes leave the open list, also after the screen turns. */
@RunWith(RobolectricTestRunner.class)
public class MyContentsActivityTest {

    @Test
    public void seriesTabListsSeriesOfQueuedEpisode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("content_id", "12345001");
        // series_id 12345 is the first five digits of the content id, the same split that
        // downloaded uses.
        values.put("series_id", "12345");
        values.put("content_title", "Episode One");
        values.put("episode_name", "Episode One");
        values.put("series_name", "Series");
        values.put("mpd_url", "http://localhost/v/1.mpd");
        // Inserted into Downloads, not Contents, so the episode is queued rather than finished.
        app.getContentResolver().insert(Downloads.CONTENT_URI, values);
        MyContentsActivity activity = Robolectric.buildActivity(MyContentsActivity.class).setup().get();
        ListView list = null;
        // Stops once the list exists and has rows. The list is looked up again each round because
        // it may not exist yet.
        for (int i = 0; i < 40 && (list == null || list.getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            list = activity.findViewById(android.R.id.list);
        }
        // Bars on both sides make the check match a whole TextView text. The full joined text
        // serves as the failure message.
        assertTrue(texts(list).toString(), texts(list).toString().contains("|Series|"));
    }

    @Test
    public void deletedEpisodesLeaveTheOpenList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two rows share the name Gone. The loop below expects them at list positions 1 and 2,
        // with Kept at 0.
        downloaded(app, "55555001", "Kept");
        downloaded(app, "12345001", "Gone");
        downloaded(app, "67890001", "Gone");
        ActivityController<MyContentsActivity> controller = Robolectric.buildActivity(MyContentsActivity.class).setup();
        MyContentsActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(MyContentsActivity.TAB_CONTENTS_LIST).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting the tab adds its ListFragment under the tag TAB_CONTENTS_LIST, so the lookup
        // comes after the looper idles.
        ListFragment episodes = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("TAB_CONTENTS_LIST");
        ListView list = episodes.getListView();
        // Waits for three laid-out children, one per inserted row, because rows are clicked below
        // as child views.
        for (int i = 0; i < 40 && list.getChildCount() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // In edit mode, the item clicks below mark rows for deletion.
        episodes.getView().findViewById(R.id.button_edit).performClick();
        for (int row = 1; row <= 2; row++) {
            assertTrue(texts(list.getChildAt(row)).toString().contains("|Gone|"));
            list.performItemClick(list.getChildAt(row), row, 0);
        }
        episodes.getView().findViewById(R.id.button_delete_contents).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.linear_layout_for_button)).getChildAt(0).performClick();
        for (int i = 0; i < 40 && texts(list).toString().contains("|Gone|"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The remaining row reads: series Kept, an empty text, Episode, duration 0:00, and 37 kB,
        // derived from file_size 37000.
        assertEquals("|Kept||Episode|0:00 | 37 kB|", texts(list).toString());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        // The same instance shows the turn is handled without recreation, so the tabs and list
        // references taken earlier stay valid.
        assertSame(activity, controller.get());
        assertEquals(MyContentsActivity.TAB_CONTENTS_LIST, tabs.getSelectedTabPosition());
        assertEquals("|Kept||Episode|0:00 | 37 kB|", texts(list).toString());
    }

    /** A finished download: its contents row and its three files. */
    private static void downloaded(Application app, String contentId, String seriesName) throws Exception {
        // series_id is the first five characters of contentId, so 55555001 gives 55555.
        ContentValues values = new ContentValues();
        values.put("content_id", contentId);
        values.put("series_id", contentId.substring(0, 5));
        values.put("series_name", seriesName);
        values.put("episode_name", "Episode");
        values.put("file_size", 37000);
        app.getContentResolver().insert(Contents.CONTENT_URI, values);
        // createNewFile fails if the parent directory is missing, so it is made first. Each
        // assertTrue also fails if the file already exists.
        ContextUtils.getMpdFilePath(app, contentId).getParentFile().mkdirs();
        assertTrue(ContextUtils.getMpdFilePath(app, contentId).createNewFile());
        assertTrue(ContextUtils.getMp4FilePath(app, 0, contentId).createNewFile());
        assertTrue(ContextUtils.getMp4FilePath(app, 1, contentId).createNewFile());
    }

    private static StringBuilder texts(View view) {
        // A ListView is walked through its adapter, building every row with a fresh view, so rows
        // that are not laid out count too. Other ViewGroups are walked child by child, and views
        // of any other kind add nothing.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.append(texts(list.getAdapter().getView(i, null, list)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
