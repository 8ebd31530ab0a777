/*
 * Defines the contents provider's constants: the authority, the column names, the URIs for the
 * plain, series, merge, resume, join and old views, the MIME types, the picture-in-picture codes
 * and the start-status values. It also has static helpers that delete rows or look them up by
 * content id through the ContentResolver, and one that maps a start-status string to its int. The
 * lookup reads only the first row of the join URI and closes the cursor itself, so callers get a
 * plain ContentRecord or null.
 */
package com.ixvano.android.danimeapp.contents;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.ixvano.android.danimeapp.util.IOUtils;

/**
 * コンテンツテーブル
 */
public class Contents implements BaseColumns {
    static final String AUTHORITY = "com.ixvano.android.danimeapp.contents";
    /**
     * Unlike the other column constants, this one is qualified with the table name, so it stays
     * unambiguous in a query that names more than one table.
     */
    static final String COLUMN_ID = "contents._id";
    public static final String COLUMN_CONTENT_ID = "content_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_SERIES_ID = "series_id";
    public static final String COLUMN_SERIES_TEXT = "series_name";
    public static final String COLUMN_SERIES_KANA = "series_kana";
    public static final String COLUMN_KEY_VISUAL_URL = "key_visual_url";
    public static final String COLUMN_EPISODE_MEASURE = "episode_measure";
    public static final String COLUMN_UN_PLAY = "un_play";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_FILE_SIZE = "file_size";
    public static final String COLUMN_LAST_MODIFICATION = "last_modification";
    public static final String COLUMN_EPISODE_NAME = "episode_name";
    public static final String COLUMN_EPISODE_NUMBER = "episode_number";
    public static final String COLUMN_EPISODE_VISUAL_URL = "episode_visual_url";
    public static final String COLUMN_EPISODE_SORT_ORDER = "episode_sort_order";
    public static final String COLUMN_LICENSE_EXPIRATION_DATE = "license_expiration_date";
    public static final String COLUMN_ENTRY_DATE = "entry_date";
    public static final String COLUMN_MIN_TIME_TO_SKIP = "min_time_to_skip";
    public static final String COLUMN_CHAPTERS = "chapters";
    public static final String COLUMN_SKIP_WAIT_TIME = "skip_wait_time";
    public static final String EXTRA_COLUMN_EPISODE_COUNT = "episode_count";
    public static final String PICTURE_IN_PICTURE_ACTION_CONTROL = "picture_in_picture_action_control";
    public static final String PICTURE_IN_PICTURE_ACTION_CONTROL_TYPE = "picture_in_picture_action_control_type";

    /**
     * Request codes and action types use the same values 0 to 3 for pause, play, rewind and fast
     * forward, so code can map one to the other without a table.
     */
    public static final int PICTURE_IN_PICTURE_REQUEST_CODE_PAUSE = 0;
    public static final int PICTURE_IN_PICTURE_REQUEST_CODE_PLAY = 1;
    public static final int PICTURE_IN_PICTURE_REQUEST_CODE_REWIND = 2;
    public static final int PICTURE_IN_PICTURE_REQUEST_CODE_FAST_FORWARD = 3;
    public static final int PICTURE_IN_PICTURE_ACTION_TYPE_PAUSE = 0;
    public static final int PICTURE_IN_PICTURE_ACTION_TYPE_PLAY = 1;
    public static final int PICTURE_IN_PICTURE_ACTION_TYPE_REWIND = 2;
    public static final int PICTURE_IN_PICTURE_ACTION_TYPE_FAST_FORWARD = 3;

    static final String COLUMN_READING = "reading";
    static final String COLUMN_MULTI_DEVICE_STATE = "multi_device_state";
    static final String COLUMN_RESUME_POINT = "resume_point";
    static final String COLUMN_RESUME_POINT_LASTUPDATE = "resume_point_lastupdate";
    static final String COLUMN_RESUME_INFO_URL = "resume_info_url";
    static final String COLUMN_RESUME_INFO_URL_EXPIRATION = "resume_info_url_expiration";
    static final String COLUMN_KEEP_ALIVE = "keep_alive";
    static final String COLUMN_VOLUME_TEXT = "volume_text";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contents");
    public static final Uri CONTENT_SERIES_URI = Uri.parse("content://" + AUTHORITY + "/contents/series");
    public static final Uri CONTENT_MERGE_URI = Uri.parse("content://" + AUTHORITY + "/contents/merge");
    public static final Uri CONTENT_RESUME_URI = Uri.parse("content://" + AUTHORITY + "/resumes");
    public static final Uri CONTENT_JOIN_URI = Uri.parse("content://" + AUTHORITY + "/contents/join");
    public static final Uri CONTENT_OLD_URI = Uri.parse("content://" + AUTHORITY + "/contents/old");
    /**
     * These are the dir and item MIME types in the vnd.android.cursor form, for many rows and for
     * a single row.
     */
    static final String CONTENT_TYPE = "vnd.android.cursor.dir/contents";
    static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/contents";
    public static final int START_RESUME = 1;
    /**
     * START_TOP is private and is reached only through toStartStatus, which also uses it as the
     * fallback.
     */
    private static final int START_TOP = 0;

    public static void deleteMetaData(Context context, String id) {
        // Deletes every row whose content_id matches, not just one. The count of deleted rows
        // returned by the resolver is ignored.
        context.getContentResolver().delete(CONTENT_URI, Contents.COLUMN_CONTENT_ID + " = ?", new String[]{id});
    }

    /**
     * A null id returns null without running a query. The query goes to CONTENT_JOIN_URI, so the
     * record can hold joined columns. If several rows match, only the first is read.
     */
    public static ContentRecord findByContentId(Context context, String contentId) {
        if (contentId == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(Contents.CONTENT_JOIN_URI, null, Contents.COLUMN_CONTENT_ID + " = ?", new String[]{contentId}, null);
        return toContents(cursor);
    }

    /**
     * The cursor is closed right after its first row has been read into the record, or at once if it is empty.
     */
    private static ContentRecord toContents(Cursor cursor) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentRecord record = new ContentRecord.Reader(cursor).newRecord();
                IOUtils.closeQuietly(cursor);
                return record;
            }
            IOUtils.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * The match is exact and case-sensitive. For example, "RESUME" gives 1 (START_RESUME), while
     * "TOP", "resume", null or any other string gives 0 (START_TOP).
     */
    public static int toStartStatus(String value) {
        if ("TOP".equals(value)) {
            return START_TOP;
        }
        if ("RESUME".equals(value)) {
            return START_RESUME;
        }
        return START_TOP;
    }
}
