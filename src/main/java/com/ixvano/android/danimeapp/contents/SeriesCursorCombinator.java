/*
 * Folds per-episode download rows into one row per series, passing series_id to CursorCombinator
 * as the grouping column and COLUMN_NAMES as the result's columns. Each raw value first goes
 * through initializeValue with its row's download status. Values of the same column are then
 * paired through merge: byte totals and error counts are added, entry date takes the latest, and
 * status takes the highest-priority state.
 */
package com.ixvano.android.danimeapp.contents;

import com.ixvano.android.danimeapp.downloads.Downloads;

public class SeriesCursorCombinator extends CursorCombinator {
    private static final String ID = "_id";
    private static final String SERIES_ID = "series_id";
    private static final String SERIES_NAME = "series_name";
    private static final String SERIES_KANA = "series_kana";
    private static final String KEY_VISUAL_URL = "key_visual_url";
    private static final String UNPLAY_COUNT = "un_play";
    private static final String FILE_SIZE = "file_size";
    private static final String ENTRY_DATE = "entry_date";
    private static final String EPISODE_COUNT = "episode_count";
    private static final String STATUS = "status";
    private static final String CURRENT_BYTES = "current_bytes";
    private static final String DOWNLOADED_FILE_BYTES = "downloaded_file_bytes";
    private static final String ERROR_EPISODE_COUNT = "error_episode_count";
    private static final String[] COLUMN_NAMES = new String[] {
        ID,
        SERIES_ID,
        SERIES_NAME,
        SERIES_KANA,
        KEY_VISUAL_URL,
        UNPLAY_COUNT,
        FILE_SIZE,
        ENTRY_DATE,
        EPISODE_COUNT,
        STATUS,
        CURRENT_BYTES,
        DOWNLOADED_FILE_BYTES,
        ERROR_EPISODE_COUNT
    };

    /**
     * Declaration order is the merge priority for status, where a lower ordinal wins; reordering
     * the constants changes which state a series shows.
     */
    public enum DownloadStatus {
        RUNNING,
        PAUSE,
        ERROR,
        SUCCESS,
        PENDING;

        /**
         * Pause, pending, error and success are tested in that order, and any other code maps to
         * RUNNING.
         */
        public static DownloadStatus create(long value) {
            int status = (int) value;

            if (Downloads.isStatusPause(status)) {
                return PAUSE;
            } else if (Downloads.isStatusPending(status)) {
                return PENDING;
            } else if (Downloads.isStatusError(status)) {
                return ERROR;

            } else if (Downloads.isStatusSuccess(status)) {
                return SUCCESS;
            }
            return RUNNING;
        }
    }

    public SeriesCursorCombinator() {
        super(SERIES_ID);
    }

    @Override
    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    /**
     * Byte counts start at 0 unless the episode is in error, so the byte sums only count failed
     * episodes; an errored episode starts the error count at 1. The types returned here (Long for
     * bytes, Integer for the count) must match the casts in merge.
     */
    @Override
    public Object initializeValue(String column, Object value, int status) {
        if ((column.equals(CURRENT_BYTES)
                || column.equals(DOWNLOADED_FILE_BYTES))
                && !Downloads.isStatusError(status)) {
            return 0L;
        } else if (column.equals(ERROR_EPISODE_COUNT)
                && Downloads.isStatusError(status)) {
            return 1;
        }

        return value;
    }

    @Override
    public Object merge(String column, Object a, Object b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        }

        switch (column) {
        case ENTRY_DATE:
            return Math.max((long) a, (long) b);
        case CURRENT_BYTES:
        case DOWNLOADED_FILE_BYTES:
            return (long) a + (long) b;
        case STATUS: {
            DownloadStatus dlStatusA =
                    DownloadStatus.create((long) a);
            DownloadStatus dlStatusB =
                    DownloadStatus.create((long) b);
            // Keeps the value with the lower ordinal, e.g. RUNNING with SUCCESS gives RUNNING; on
            // a tie b is returned.
            return ((dlStatusA.compareTo(dlStatusB)) < 0) ? a : b;
        }
        case ERROR_EPISODE_COUNT:
            return (int) a + (int) b;
        default:
            // Other columns keep the first non-null value.
            return a;
        }
    }
}
