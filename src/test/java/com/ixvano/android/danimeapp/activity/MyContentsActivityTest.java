package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvano.android.danimeapp.downloads.Downloads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D1: My contents opens on the series tab and lists the series of a queued episode. */
@RunWith(RobolectricTestRunner.class)
public class MyContentsActivityTest {

    @Test
    public void seriesTabListsSeriesOfQueuedEpisode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("content_id", "12345001");
        values.put("series_id", "12345");
        values.put("content_title", "Episode One");
        values.put("episode_name", "Episode One");
        values.put("series_name", "Series");
        values.put("mpd_url", "http://localhost/v/1.mpd");
        app.getContentResolver().insert(Downloads.CONTENT_URI, values);
        MyContentsActivity activity = Robolectric.buildActivity(MyContentsActivity.class).setup().get();
        ListView list = null;
        for (int i = 0; i < 40 && (list == null || list.getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            list = activity.findViewById(android.R.id.list);
        }
        assertTrue(texts(list).toString(), texts(list).toString().contains("|Series|"));
    }

    private static StringBuilder texts(View view) {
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
