/*
 * Combines episode cursors keyed by content_id over a fixed list of columns. Values pass through
 * unchanged when a row is built. When rows merge, un_play is summed, the two date columns take the
 * later value, and every other column keeps the first non-null value.
 */
package com.ixvano.android.danimeapp.contents;

public class EpisodeCursorCombinator extends CursorCombinator {
    private static final String[] COLUMN_NAMES;

    static {
        // The order matters: "_id" must come first, because CursorCombinator writes the generated
        // id to index 0 and skips index 0 when merging.
        COLUMN_NAMES = new String[]{
                "_id",
                "content_id",
                "title",
                "series_id",
                "series_name",
                "series_kana",
                "key_visual_url",
                "un_play",
                "duration",
                "file_size",
                "last_modification",
                "episode_name",
                "episode_number",
                "episode_visual_url",
                "episode_sort_order",
                "license_expiration_date",
                "entry_date",
                "resume_point",
                "resume_point_lastupdate",
                "resume_info_url",
                "resume_info_url_expiration",
                "keep_alive",
                "multi_device_state",
                "total_content_length",
                "current_bytes",
                "downloaded_file_bytes",
                "status",
                "chapters",
                "skip_wait_time",
                "min_time_to_skip"
        };
    }

    public EpisodeCursorCombinator() {
        super("content_id");
    }

    @Override
    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    @Override
    public Object initializeValue(String columnName, Object value, int status) {
        return value;
    }

    @Override
    public Object merge(String columnName, Object value1, Object value2) {
        // If either side is null, the other is returned as is. For example, un_play 2 and 3 give
        // 5, while null and 4 give 4. The casts expect Long values, which getObject returns for
        // integer columns.
        if (value1 == null) {
            return value2;
        }
        if (value2 == null) {
            return value1;
        }
        switch (columnName) {
        case "un_play":
            return (Long) value1 + (Long) value2;
        case "entry_date":
        case "license_expiration_date":
            return Math.max((Long) value1, (Long) value2);
        default:
            return value1;
        }
    }
}
