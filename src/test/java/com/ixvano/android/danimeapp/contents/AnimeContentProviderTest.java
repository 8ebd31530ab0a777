/*
 * Checks that the content provider keeps one resume point per episode and lists each series once.
 * Two episodes of one series are inserted and a resume point is saved twice for the first of them.
 * The test then reads the data back three ways: through findByContentId, the resume URI and the
 * series URI.
 */
package com.ixvano.android.danimeapp.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloaded episodes and their resume points, read back through the series and join paths. */
@RunWith(RobolectricTestRunner.class)
public class AnimeContentProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Inserts one episode row whose series_id is the first five characters of the content id, so
     * "12345001" and "12345002" both fall in series "12345".
     */
    private void episode(String contentId) {
        ContentValues v = new ContentValues();
        v.put("content_id", contentId);
        v.put("series_id", contentId.substring(0, 5));
        v.put("series_name", "S");
        v.put("series_kana", "s");
        resolver.insert(Contents.CONTENT_URI, v);
    }

    @Test
    public void resumePointsJoinTheirEpisodesAndSeriesAreListedOnce() {
        episode("12345001");
        episode("12345002");
        ResumeRecord resume = new ResumeRecord();
        resume.mContentId = "12345001";
        resume.mPoint = 120;
        // Both saves use the same content id, so the second save must replace the first. The
        // resume cursor below counts one row, not two, and findByContentId reads 300.
        resume.save(resolver, false);
        resume.mPoint = 300;
        resume.save(resolver, false);

        assertEquals(300, Contents.findByContentId(app, "12345001").getResume().mPoint);
        // An episode that never had a resume saved still returns a record from getResume, with
        // point 0.
        assertEquals(0, Contents.findByContentId(app, "12345002").getResume().mPoint);
        try (Cursor c = resolver.query(Contents.CONTENT_RESUME_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // Two episode rows share series "12345", and the series path returns a single row for
        // them.
        try (Cursor c = resolver.query(Contents.CONTENT_SERIES_URI, new String[]{"series_id"}, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("12345", c.getString(0));
        }
    }
}
