/*
 * Holds the shared constants and status checks for the downloads content provider: authority and
 * URIs, MIME types, column names, control and progress codes, SQL where-clauses, the broadcast
 * action and its extras, and numeric status codes. Status codes fall into bands: 190 to 199 for
 * pending, running, retrying and paused; 200 for success; 4xx for download errors; and 6xx for
 * service failures. The where-clauses sort rows into these bands for queries, and the predicates
 * do the same in memory. A new code must go into the right band, or both will classify it wrongly.
 */
package com.ixvano.android.danimeapp.downloads

import android.net.Uri
import android.provider.BaseColumns

internal object Downloads: BaseColumns {
    const val AUTHORITY = "com.ixvano.android.danimeapp.downloads"

    @JvmField
    val CONTENT_URI: Uri = Uri.parse("content://${AUTHORITY}/downloads")

    const val MAKE_DIRECTORY_CHECK_INTERVAL = 2000
    const val MAKE_DIRECTORY_CHECK_RETRIES = 5

    const val DOWNLOAD_BUFFER_SIZE = 4096

    const val EXTENT_PART = ".part"

    val CONTENT_TRIM_URI: Uri = Uri.parse("content://${AUTHORITY}/downloads/trim")

    const val MAX_DOWNLOADS = 30
    const val LIMIT_ACTIVE_DOWNLOADS = 3
    const val MIN_PROGRESS_TIME = 2500L
    const val MIN_PROGRESS_STEP = 4096
    const val HTTP_TIMEOUT = 30000
    const val HTTP_MAX_REDIRECTS = 5

    // Retry intervals in milliseconds
    private val DOWNLOAD_RETRIES = intArrayOf(
        30000,
        30000,
        30000,
        30000,
        30000,
        30000,
        30000,
        30000,
        30000,
        30000
    )

    // Returns a copy so callers cannot modify the shared intervals
    @JvmStatic
    fun getDownloadRetries(): IntArray = DOWNLOAD_RETRIES.copyOf()

    const val CONTENT_TYPE = "vnd.android.cursor.dir/downloads"

    const val CONTENT_ITEM_TYPE = "vnd.android.cursor.item/downloads"

    const val CONTROL_RUN = 0
    const val CONTROL_PAUSED = 1
    const val CONTROL_CANCEL = 2

    const val PROGRESS_MPD = 0
    const val PROGRESS_AUDIO = 1
    const val PROGRESS_VIDEO = 2
    const val PROGRESS_FINISH = 3

    const val COLUMN_PROGRESS = "progress"
    const val COLUMN_CONTENT_ID = "content_id"
    const val COLUMN_CONTENT_TITLE = "content_title"
    const val COLUMN_SERIES_ID = "series_id"
    const val COLUMN_SERIES_NAME = "series_name"
    const val COLUMN_STATUS = "status"
    const val COLUMN_CONTROL = "control"
    const val COLUMN_START_STATUS = "start_status"
    const val COLUMN_CURRENT_BYTES = "current_bytes"
    const val COLUMN_TOTAL_CONTENT_LENGTH = "total_content_length"
    const val COLUMN_CONTENT_DESTINATION = "content_destination"
    const val COLUMN_KEY_VISUAL_URL = "key_visual_url"
    const val COLUMN_EPISODE_NAME = "episode_name"
    const val COLUMN_EPISODE_NUMBER = "episode_number"
    const val COLUMN_EPISODE_MEASURE = "episode_measure"
    const val COLUMN_EPISODE_VISUAL_URL = "episode_visual_url"
    const val COLUMN_EPISODE_SORT_ORDER = "episode_sort_order"
    const val COLUMN_LAST_MODIFICATION = "last_modification"
    const val COLUMN_ENTRY_DATE = "entry_date"
    const val COLUMN_NOTIFIED = "notified"
    const val COLUMN_CONTENT_LENGTH = "content_length"
    const val COLUMN_ETAG = "etag"
    const val COLUMN_QUALITY = "quality"
    const val COLUMN_SKIP_WAIT_TIME = "skip_wait_time"
    const val COLUMN_MIN_TIME_TO_SKIP = "min_time_to_skip"
    const val COLUMN_RESUME_POINT = "resume_point"
    const val COLUMN_RESUME_POINT_LASTUPDATE = "resume_point_lastupdate"
    const val COLUMN_RESUME_INFO_URL = "resume_info_url"
    const val COLUMN_RESUME_INFO_URL_EXPIRATION = "resume_info_url_expiration"
    const val COLUMN_MULTI_DEVICE_STATE = "multi_device_state"
    const val COLUMN_LICENSE_EXPIRATION_DATE = "license_expiration_date"
    const val COLUMN_MPD_URL = "mpd_url"
    const val COLUMN_CHAPTERS = "chapters"
    const val COLUMN_PV_RESULT = "pv_result"
    const val COLUMN_DOWNLOADED_FILE_BYTES = "downloaded_file_bytes"

    const val COLUMN_DOWNLOAD_NUM_FAILED = "download_num_failed"

    const val COLUMN_SERIES_KANA = "series_kana"

    const val EXTRA_COLUMN_ERROR_EPISODE_COUNT = "error_episode_count"

    /**
     * Matches the same two codes as isStatusPause: 193 and 194.
     */
    const val WHERE_PAUSE = "((status = '193') OR (status = '194'))"

    /**
     * Wider than isStatusStartedThread: this range includes pending 190, while the predicate
     * begins at 191.
     */
    const val WHERE_RUNNING = "(status >= '100') AND (status <= '199')"

    const val WHERE_PENDING = "(status = '190')"

    /**
     * Matches any 2xx code, while isStatusSuccess accepts only 200.
     */
    const val WHERE_SUCCESS = "(status >= '200') AND (status < '300')"

    /**
     * Has no upper bound, so 600 and 601 match here; isStatusError also covers them, since it
     * stops at 699.
     */
    const val WHERE_ERROR = "(status >= '400')"

    /**
     * Matches pending, running, retrying and paused rows only; success and error rows are
     * excluded.
     */
    const val WHERE_NOT_COMPLETE = "(status < '200')"

    const val WHERE_IGNORE_ERROR = "(status < '400')"

    const val ACTION_REPORT_PROGRESS = "com.ixvano.android.danimeapp.intent.REPORT_PROGRESS"

    const val EXTRA_CONTENT_ID = "contentId"

    const val EXTRA_CURRENT_BYTES = "currentBytes"

    @JvmStatic
    fun isStatusPause(status: Int): Boolean = (status == STATUS_WAITING_FOR_NETWORK) ||(status == STATUS_WAITING_FOR_USER_RESTART)

    @JvmStatic
    fun isStatusPauseByNetwork(status: Int): Boolean = (status == STATUS_WAITING_FOR_NETWORK)

    @JvmStatic
    fun isStatusPauseByUser(status: Int): Boolean = (status == STATUS_WAITING_FOR_USER_RESTART)

    @JvmStatic
    fun isStatusPending(status: Int): Boolean = (status == STATUS_PENDING)

    /**
     * True for 191 and 192 only; the paused codes 193 and 194 give false.
     */
    @JvmStatic
    fun isStatusRestartedThread(status: Int): Boolean = ((status == STATUS_RUNNING)|| (status == STATUS_CONNECTION_WAITING_TO_RETRY))

    /**
     * True for 191 through 199, which covers running, retrying and both paused codes, but not
     * pending 190.
     */
    @JvmStatic
    fun isStatusStartedThread(status: Int): Boolean = ((status >= 191) && (status < 200))

    /**
     * True for 400 through 699. For example 413, 489, canceled 490, 498, 600 and 601 all count as
     * errors.
     */
    @JvmStatic
    fun isStatusError(status: Int): Boolean = ((status >= 400) && (status < 700))

    @JvmStatic
    fun isStatusSuccess(status: Int): Boolean = (status == STATUS_SUCCESS)

    @JvmStatic
    fun isStatusCanceled (status: Int): Boolean = (status == STATUS_DOWNLOAD_CANCELED)

    /**
     * True for the success band or the error band. Canceled 490 and timeout 600 are complete;
     * paused 194 and pending 190 are not.
     */
    @JvmStatic
    fun isStatusCompleted(status: Int): Boolean = ((status >= 200) && (status < 300)) || ((status >= 400) && (status < 700))

    @JvmStatic
    fun isStatusServiceTimeout(status: Int): Boolean = (status == STATUS_SERVICE_TIMEOUT)

    /**
     * Only the five codes 472 to 476 are SSL errors; network error 470 is not.
     */
    @JvmStatic
    fun isSslError(status: Int): Boolean = when(status) {
        STATUS_SSL_PARAMETER_EXCEPTION,
        STATUS_SSL_REQUEST_EXCEPTION,
        STATUS_SSL_RESPONSE_EXCEPTION,
        STATUS_SSL_REVOKED,
        STATUS_SSL_UNKNOWN-> true
        else -> false
    }

    const val STATUS_PENDING = 190
    const val STATUS_RUNNING = 191
    const val STATUS_CONNECTION_WAITING_TO_RETRY = 192
    const val STATUS_WAITING_FOR_NETWORK = 193
    const val STATUS_WAITING_FOR_USER_RESTART = 194
    /**
     * 413 is in the error band, so isStatusError, isStatusCompleted and WHERE_ERROR all treat it
     * as a finished failure.
     */
    const val STATUS_DOWNLOAD_IN_DOZE = 413

    const val STATUS_SUCCESS = 200

    const val STATUS_FAILED_GET_MPD = 460

    const val STATUS_NETWORK_ERROR = 470
    const val STATUS_SSL_PARAMETER_EXCEPTION = 472
    const val STATUS_SSL_REQUEST_EXCEPTION = 473
    const val STATUS_SSL_RESPONSE_EXCEPTION = 474
    const val STATUS_SSL_REVOKED = 475
    const val STATUS_SSL_UNKNOWN = 476

    const val STATUS_DOWNLOAD_UNKNOWN_ERROR = 491
    const val STATUS_DOWNLOAD_FILE_ERROR = 492
    const val STATUS_DOWNLOAD_UNHANDLED_REDIRECT = 493
    const val STATUS_DOWNLOAD_UNHANDLED_HTTP_CODE = 494
    const val STATUS_DOWNLOAD_HTTP_DATA_ERROR = 495
    const val STATUS_DOWNLOAD_TOO_MANY_REDIRECTS = 497
    const val STATUS_DOWNLOAD_INSUFFICIENT_SPACE_ERROR = 498
    const val STATUS_DOWNLOAD_DEVICE_NOT_FOUND_ERROR = 499
    /**
     * 489 is just below cancel 490 and still counts as an error.
     */
    const val STATUS_DOWNLOAD_CANNOT_RESUME = 489

    /**
     * 490 is both an error and completed, so a cancelled row matches WHERE_ERROR.
     */
    const val STATUS_DOWNLOAD_CANCELED = 490

    /**
     * 6xx codes count as errors and completed states, the same as 4xx codes.
     */
    const val STATUS_SERVICE_TIMEOUT = 600
    const val STATUS_DOWNLOAD_CANNOT_START_SERVICE_FOR_BG = 601
}
