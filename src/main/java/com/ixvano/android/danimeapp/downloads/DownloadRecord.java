/*
 * Holds one row of the downloads table in memory and decides, from its status, control flag and
 * thread flags, whether and when that download may start. The nested Reader fills a record from
 * the current cursor row, and callers then use isReadyToStart, nextAction and startIfReady to
 * schedule work. startIfReady marks the record as having a thread, writes RUNNING back through
 * changeStatus and launches a DownloadThread that is given this same object. mProgress selects
 * which of three files (the manifest, then two mp4 files) the path helpers name.
 * createContentRecord copies resume and metadata fields into the resume record and the contents
 * table through the content resolver.
 */
package com.ixvano.android.danimeapp.downloads;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.contents.ResumeRecord;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.Fetch;

import java.util.Locale;

import unnamed.DownloadAnalytics;
import unnamed.ForegroundServiceStarter;

/**
 * Representation of a row in the {@link Downloads} table.
 */
public class DownloadRecord {
    private final Context mContext;

    /**
     * Set by Reader.updateFromDB as destination plus content id plus ".mpd"; it is built
     * independently of getFilePath(0).
     */
    String mFilePath;

    public long mId;
    String mUri;

    public String mContentTitle;

    boolean mNotified;

    // status of the download
    public int mStatus;
    // how many times fail to download
    int mFailedCnt;

    private long mLastMod;

    private long mEntryDate;

    public long mCurrentBytes;

    public long mTotalContentLength;

    // storage directory path
    String mDestination;

    public long mContentLength;

    String mETag;

    // result part of the error code
    private String mPVResult;

    public String mContentId;

    int mQuality;

    public String mSeriesId;
    private String mSeriesName;
    private String mSeriesKana;
    private String mKeyVisualUrl;
    private String mEpisodeName;
    private String mEpisodeNumber;
    private long mEpisodeMeasure;
    private String mEpisodeVisualUrl;
    private long mEpisodeSortOrder;
    private long mLicenseExpirationDate;
    public int mSkipWaitTime;
    public int mMinTimeToSkip;
    public String mChapters;

    public int mResumePoint;
    public int mStartStatus;
    public long mResumePointLastupdate;
    public String mResumeInfoUrl;
    public long mResumeInfoUrlExpiration;
    public boolean mMultiDeviceState;

    int mControl;

    String mMpdUrl;

    // mProgress is 0:mpd (manifest), 1:1st mp4 file, 2:2nd mp4 file
    int mProgress;

    public long mDownloadedFileBytes;

    /**
     * Read by isReadyToStart: a RUNNING record is startable only while this is false; volatile so
     * a change made on another thread is seen here.
     */
    volatile boolean mExecutedThread;
    // set once a DownloadThread has been spawned for this download
    volatile boolean mHasActiveThread;

    public String getFileName() {
        return getFileName(mProgress);
    }

    /**
     * Appends ".part" and the row id, so "video.mp4" for id 7 becomes "video.mp4.part7"; a null
     * name yields null rather than "null.part7".
     */
    public String makeTempFilename(String filename) {
        if (filename == null) {
            return null;
        }
        return (filename + ".part" + mId);
    }

    /**
     * Progress 1 asks ContextUtils for mp4 index 1 and progress 2 for index 0, so the index is not
     * the progress minus one; any value outside 0 to 2 gives null.
     */
    private String getFileName(int progress) {
        String fileName;
        switch (progress) {
            case 0:
                fileName = ContextUtils.getMpdFileName(mContentId);
                break;
            case 1:
                fileName = ContextUtils.getMp4FileName(1,
                        mContentId);
                break;
            case 2:
                fileName = ContextUtils.getMp4FileName(0,
                        mContentId);
                break;
            default:
                fileName = null;
                break;
        }
        return fileName;
    }

    /**
     * Joins the destination directory and getFileName(progress) with "/"; for an unknown progress
     * it returns null instead of building a path ending in "null".
     */
    public String getFilePath(int progress) {
        String filePath;
        switch (progress) {
            case 0:
            case 1:
            case 2:
                filePath = (mDestination + "/" + getFileName(progress));
                break;
            default:
                filePath = null;
                break;
        }
        return filePath;
    }

    /**
     * Only a connection-retry status with at least one failure is delayed; every other case may
     * start immediately at now.
     */
    private long restartTime(long now) {
        if (mStatus != Downloads.STATUS_CONNECTION_WAITING_TO_RETRY) {
            return now;
        }
        if (mFailedCnt == 0) {
            return now;
        }
        // The back-off is indexed by failure count, so mFailedCnt must not exceed the retry table
        // length. Example: with lastMod 10000 and a table entry of 5000 for the current count, the
        // restart time is 15000.
        return mLastMod + getRetries()[mFailedCnt - 1];
    }

    public int[] getRetries() {
        return Downloads.getDownloadRetries();
    }

    /**
     * Returns whether this download is currently active.
     */
    public boolean isActiveDownloading() {
        // A spawned thread counts as active regardless of the stored status.
        if (mHasActiveThread) {
            return true;
        }
        // Any incomplete status except pending and waiting-for-user-restart, including retry and
        // network waits, counts toward the active limit.
        if (!isComplete() && mStatus != Downloads.STATUS_PENDING &&
                mStatus != Downloads.STATUS_WAITING_FOR_USER_RESTART) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether this download is considered completed.
     */
    public boolean isComplete() {
        return Downloads.isStatusCompleted(mStatus);
    }

    /**
     * Returns whether this download is considered success.
     */
    public boolean isSuccess() {
        return Downloads.isStatusSuccess(mStatus);
    }

    /**
     * Returns whether this download has an error.
     */
    public boolean isError() {
        return Downloads.isStatusError(mStatus);
    }

    /**
     * Returns whether this download is considered pause.
     */
    public boolean isPause() {
        return Downloads.isStatusPause(mStatus);
    }

    /**
     * Returns whether this download is considered pause by network disable.
     */
    public boolean isPauseByNetwork() {
        return Downloads.isStatusPauseByNetwork(mStatus);
    }

    /**
     * Returns whether this download is considered pause by user.
     */
    public boolean isPauseByUser() {
        return Downloads.isStatusPauseByUser(mStatus);
    }

    /**
     * Returns whether this download is considered pending.
     */
    public boolean isPending() {
        return Downloads.isStatusPending(mStatus);
    }

    /**
     * Errors and waiting-for-user-restart are the only statuses the user can restart from.
     */
    public boolean isRestartable() {
        if (isError() || mStatus == Downloads.STATUS_WAITING_FOR_USER_RESTART) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether this download is ready to start
     *
     * @param now current time from {@link System#currentTimeMillis()}
     */
    public boolean isReadyToStart(long now) {
        if (mHasActiveThread) {
            // a DownloadThread is already running for this download
            return false;
        }
        // A paused control value blocks every status, checked before the status switch.
        if (mControl == Downloads.CONTROL_PAUSED) {
            return false;
        }

        switch (mStatus) {
            case Downloads.STATUS_PENDING:
                return true;

            // A RUNNING row is only started again while no thread has executed for it.
            case Downloads.STATUS_RUNNING:
                return !mExecutedThread;

            // Ready once the back-off computed by restartTime has elapsed; with restartTime 15000
            // and now 16000 this returns true.
            case Downloads.STATUS_CONNECTION_WAITING_TO_RETRY:
                return restartTime(now) <= now;

            // Queries the current network state on each call rather than caching it.
            case Downloads.STATUS_WAITING_FOR_NETWORK:
                return new DownloadableNetworkState().getState() == DownloadableState.DOWNLOADABLE;

            default:
                return false;
        }
    }

    /**
     * Bytes of the file in progress plus bytes of files already finished for this download.
     */
    public long getDownloadedBytes() {
        return mCurrentBytes + mDownloadedFileBytes;
    }

    /**
     * Return the delay until this download should next be advanced. Returns
     * -1 if it is complete.
     */
    public long nextAction(long now) {
        // Completed downloads return -1 so the caller can ignore them when choosing the next
        // wake-up delay.
        if (isComplete()) {
            return -1L;
        }

        switch (mStatus) {
            case Downloads.STATUS_WAITING_FOR_USER_RESTART:
                return 0;

            case Downloads.STATUS_CONNECTION_WAITING_TO_RETRY:
                // Example: restart at 15000 with now 12000 gives a delay of 3000; a time already
                // passed gives 0.
                long when = restartTime(now);
                return when <= now ? 0 : when - now;
        }

        // download is actively working
        return 0;
    }

    /**
     * Records are only created through Reader.newRecord, so every instance is filled from a cursor
     * row.
     */
    private DownloadRecord(Context context) {
        mContext = context;

    }

    /**
     * Builds the columns merged into the contents table; un_play is always written as 1, the
     * episode measure goes into "duration" and file_size takes the total content length.
     */
    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("content_id", mContentId);
        values.put("title", mContentTitle);
        values.put("episode_number", mEpisodeNumber);
        values.put("series_id", mSeriesId);
        values.put("series_name", mSeriesName);
        values.put("series_kana", mSeriesKana);
        values.put("un_play", 1);
        values.put("duration", mEpisodeMeasure);
        values.put("file_size", mTotalContentLength);
        values.put("last_modification", mLastMod);
        values.put("entry_date", mEntryDate);
        values.put("episode_name", mEpisodeName);
        values.put("key_visual_url", mKeyVisualUrl);
        values.put("episode_visual_url", mEpisodeVisualUrl);
        values.put("episode_sort_order", mEpisodeSortOrder);
        values.put("license_expiration_date", mLicenseExpirationDate);
        values.put("chapters", mChapters);
        values.put("skip_wait_time", mSkipWaitTime);
        values.put("min_time_to_skip", mMinTimeToSkip);

        return values;
    }

    /**
     * Reads download records from a cursor.
     */
    public static class Reader extends Fetch {
        /**
         * Wraps the cursor; the caller positions it on a row before calling newRecord or
         * updateFromDB.
         */
        public Reader(Cursor cursor) {
            super(cursor);
        }

        public DownloadRecord newRecord(Context context) {
            DownloadRecord download = new DownloadRecord(context);
            updateFromDB(download);
            return download;
        }

        /**
         * Overwrites every mapped field from the current cursor row, so a reused record reflects
         * the latest database state; string reads pass the field's current value as their first
         * argument.
         */
        public void updateFromDB(DownloadRecord download) {
            download.mId = getLong("_id");
            download.mContentTitle = getString(download.mContentTitle, "content_title");
            download.mNotified = getInt("notified") != 0;
            download.mStatus = getInt("status");
            download.mFailedCnt = getInt("download_num_failed");
            download.mLastMod = getLong("last_modification");
            download.mEntryDate = getLong("entry_date");
            download.mCurrentBytes = getLong("current_bytes");
            download.mDestination = getString(download.mDestination, "content_destination");
            download.mContentLength = getLong("content_length");
            download.mETag = getString(download.mETag, "etag");
            download.mPVResult = getString(download.mPVResult, "pv_result");
            download.mContentId = getString(download.mContentId, "content_id");
            download.mQuality = getInt("quality");
            download.mStartStatus = getInt("start_status");
            download.mResumePoint = getInt("resume_point");
            download.mResumePointLastupdate = getLong("resume_point_lastupdate");
            download.mResumeInfoUrl = getString(download.mResumeInfoUrl, "resume_info_url");
            download.mResumeInfoUrlExpiration = getLong("resume_info_url_expiration");
            download.mMultiDeviceState = getInt("multi_device_state") == 1;
            download.mSeriesId = getString(download.mSeriesId, "series_id");
            download.mSeriesName = getString(download.mSeriesName, "series_name");
            download.mSeriesKana = getString(download.mSeriesKana, "series_kana");
            download.mKeyVisualUrl = getString(download.mKeyVisualUrl, "key_visual_url");
            download.mEpisodeName = getString(download.mEpisodeName, "episode_name");
            download.mEpisodeNumber = getString(download.mEpisodeNumber, "episode_number");
            download.mEpisodeMeasure = getLong("episode_measure");
            download.mEpisodeVisualUrl = getString(download.mEpisodeVisualUrl, "episode_visual_url");
            download.mEpisodeSortOrder = getLong("episode_sort_order");
            download.mLicenseExpirationDate = getLong("license_expiration_date");
            download.mMpdUrl = getString(download.mMpdUrl, "mpd_url");
            download.mProgress = getInt("progress");
            download.mDownloadedFileBytes = getLong("downloaded_file_bytes");
            download.mTotalContentLength = getLong("total_content_length");
            download.mChapters = getString(download.mChapters, "chapters");
            // -1 is passed as the default for these two integer columns.
            download.mSkipWaitTime = getIntOrDefault("skip_wait_time", -1);
            download.mMinTimeToSkip = getIntOrDefault("min_time_to_skip", -1);

            download.mFilePath = download.mDestination + "/" + download.mContentId + ".mpd";

            // Locks on the Reader instance while reading the control column.
            synchronized (this) {
                download.mControl = getInt("control");
            }
        }

    }

    /**
     * Returns early when the status is unchanged, so repeated calls cause no database write or
     * observer notification.
     */
    public void changeStatus(int status) {
        if (mStatus == status) {
            return;
        }
        mStatus = status;
        // update database record
        ContentValues values = new ContentValues();
        values.put("status", mStatus);
        // Updates only this row, addressed through its id URI, so no selection is needed.
        mContext.getContentResolver().update(
                getDownloadsUri(),
                values, null, null);
    }

    /** Create the ContentRecord. */
    public void createContentRecord() {
        // Resume fields are saved first, then the metadata is merged into all content rows with
        // the same content id.
        ResumeRecord resumeRecord = new ResumeRecord();

        resumeRecord.mContentId = mContentId;
        resumeRecord.mStartStatus = mStartStatus;
        resumeRecord.mPoint = mResumePoint;
        resumeRecord.mLastupdate = mResumePointLastupdate;
        resumeRecord.mInfoUrl = mResumeInfoUrl;
        resumeRecord.mInfoUrlExpiration = mResumeInfoUrlExpiration;
        resumeRecord.mMultiDeviceState = mMultiDeviceState;
        resumeRecord.save(mContext.getContentResolver(), true);

        // update ContentRecord
        String where = "content_id = ?";
        String[] selections = new String[]{mContentId};
        ContentValues contentValues = toContentValues();
        mContext.getContentResolver()
                .update(Contents.CONTENT_MERGE_URI, contentValues, where,
                        selections);
    }

    /**
     * The row URI is the downloads content URI with mId appended; mId must already be read from
     * the cursor.
     */
    public Uri getDownloadsUri() {
        return ContentUris.withAppendedId(Downloads.CONTENT_URI, mId);
    }

    /**
     * Formats the status as three zero-padded digits and the result part; status 5 with no result
     * gives "005-0".
     */
    public String getErrorCode() {
        String errorCode = mPVResult;
        if (errorCode == null) {
            errorCode = "0";
        }

        return String.format(Locale.getDefault(),"%03d-%s", mStatus, errorCode);
    }

    public void startIfReady(long now, int activeDownloads, ForegroundServiceStarter foregroundServiceStarter) {
        // Outside the retry state, reaching the active limit blocks spawning; the record is only
        // moved to pending when the network allows downloads and it is otherwise ready, and
        // nothing else happens.
        if (mStatus != Downloads.STATUS_CONNECTION_WAITING_TO_RETRY && activeDownloads >= Downloads.LIMIT_ACTIVE_DOWNLOADS) {
            if (new DownloadableNetworkState().getState() == DownloadableState.DOWNLOADABLE && isReadyToStart(now)) {
                changeStatus(Downloads.STATUS_PENDING);
            }
            return;
        }

        if (!isReadyToStart(now)) {
            return;
        }

        Log.v("Service spawning thread to handle download " + mId);

        // Reaching here with a thread already set means two starts raced on the same record.
        if (mHasActiveThread) {
            throw new IllegalStateException("Multiple threads on same download");
        }
        // Set before changeStatus and the thread start so later isReadyToStart calls return false
        // for this record.
        mHasActiveThread = true;
        changeStatus(Downloads.STATUS_RUNNING);

        // The thread receives this record object, so its field updates are visible to the service
        // that holds it.
        Thread downloadThread = new DownloadThread(mContext, this, foregroundServiceStarter);
        downloadThread.start();

        // Analytics are recorded after the thread starts, using the current file index and the
        // total size.
        DownloadAnalytics downloadAnalytics = new DownloadAnalytics();
        downloadAnalytics.recordDownloadTime(mContentId, mProgress,
                mTotalContentLength);

    }

    /**
     * A zero total returns 0, guarding the division below.
     */
    public int getProgress() {
        if (mTotalContentLength == 0) {
            return 0;
        }
        // Example: 30 current bytes plus 20 finished bytes out of 200 total gives 25; the double
        // division is truncated by the cast.
        return (int) ((mCurrentBytes + mDownloadedFileBytes) * 100.0 / mTotalContentLength);
    }

    public long getTotalContentLength() {
        return mTotalContentLength;
    }

    public String getSeriesName() {
        return mSeriesName;
    }

    public String getKeyVisualUrl() {
        return mKeyVisualUrl;
    }

    public String getEpisodeVisualUrl() {
        return mEpisodeVisualUrl;
    }
}
