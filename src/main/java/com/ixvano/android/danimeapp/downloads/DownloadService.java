package com.ixvano.android.danimeapp.downloads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadServiceExecutor;
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.ContextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import unnamed.AlertInfo;
import unnamed.ForegroundServiceStarter;

/**
 * A started-only service; binding always throws.
 */
public class DownloadService extends Service {

    // starts this service in the foreground
    private final ForegroundServiceStarter mForegroundServiceEnabler;

    /**
     * Guarded by the service monitor together with mDownloadUpdateThread.
     */
    private boolean mPendingUpdate;
    private DownloadUpdateThread mDownloadUpdateThread;

    private ActiveDownloadNotifier mActiveNotifier;

    private DownloadManagerContentObserver mObserver;

    /**
     * lists of all download records
     */
    private final Map<Long, DownloadRecord> mRecords = new HashMap<>();

    /**
     * Creates and updates the notification.
     */
    private CompleteDownloadNotifier mCompleteNotifier;

    public DownloadService() {
        mForegroundServiceEnabler = new ForegroundServiceStarter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }

    @Override
    public void onCreate() {
        mActiveNotifier = new ActiveDownloadNotifier(this);
        // The callback sends alert 601 and is passed along with the notification to
        // ForegroundServiceStarter. The same call is repeated after super.onCreate() and in every
        // onStartCommand.
        executeStartForeground(() -> {
            sendFAAlertErrorCannotStartServiceFromBG();

            return Unit.INSTANCE;
        });

        super.onCreate();

        executeStartForeground(() -> {
            sendFAAlertErrorCannotStartServiceFromBG();

            return Unit.INSTANCE;
        });

        // register ContentObserver
        mObserver = new DownloadManagerContentObserver();
        // Descendants are observed, so per-row URIs such as the one changeStatus writes also
        // trigger an update.
        getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, mObserver);
        mCompleteNotifier = new CompleteDownloadNotifier(this);
        // Clears completion notifications left from earlier before the first update pass.
        mCompleteNotifier.cancelAll(); // reset notification

        updateDownload();

        isServiceCreated = true;

        Log.v("service on create complete");
    }

    @Override
    public void onDestroy() {
        if (mObserver != null) {
            getContentResolver().unregisterContentObserver(mObserver);
        }

        super.onDestroy();

        isServiceCreated = false;

        Log.v("service on destroy complete");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executeStartForeground(() -> {
            sendFAAlertErrorCannotStartServiceFromBG();

            return Unit.INSTANCE;
        });

        int returnValue = super.onStartCommand(intent, flags, startId);

        updateDownload();

        // When restricted, the system is told not to recreate the service after it is killed.
        return mForegroundServiceEnabler.isRestricted() ? Service.START_NOT_STICKY : returnValue;
    }

    /**
     * Handles the timeout of the foreground service.
     *
     * @param startId passed to stopSelf(startId) to make sure stop what should be finished
     * @param fgsType foreground service type
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        // Every row in status 192, 190, 193 or 191 is moved to 600 and error 600 is reported.
        // stopSelf runs in finally, so the service stops even if that handling throws.
        try {
            Context context = MyApplication.getInstance();
            changeStatusForTimeout(context, Downloads.STATUS_CONNECTION_WAITING_TO_RETRY);
            changeStatusForTimeout(context, Downloads.STATUS_PENDING);
            changeStatusForTimeout(context, Downloads.STATUS_WAITING_FOR_NETWORK);
            changeStatusForTimeout(context, Downloads.STATUS_RUNNING);
            String errorCode = context.getString(R.string.error_code_download, Integer.toString(Downloads.STATUS_SERVICE_TIMEOUT));
            AnalyticsTracker tracker = new AnalyticsTracker();
            tracker.sendError(errorCode, fgsType);
            Log.v("Service timeout triggered. Stopping DownloadService.");
        } catch (Exception exception) {
            Log.v("An error occurred while handling the service timeout," + exception);
        } finally {
            super.stopSelf(startId);
        }
    }

    public static boolean isServiceCreated() {
        return isServiceCreated;
    }

    private static boolean isServiceCreated = false;

    /**
     * Builds a fresh record for each row and returns on the first one ready to start.
     */
    public static boolean canStartDownload() {
        Context context = MyApplication.getInstance();
        try (Cursor cursor = context.getContentResolver().query(Downloads.CONTENT_URI,null, null,null, "_id")) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final DownloadRecord.Reader downloadReader = new DownloadRecord.Reader(cursor);
                    final DownloadRecord downloadRecord = downloadReader.newRecord(context);
                    if (downloadRecord.isReadyToStart(System.currentTimeMillis())) {
                        Log.v("ready to start");
                        return true;
                    }
                } while (cursor.moveToNext());
            }
        }
        Log.v("no contents are ready to start");
        return false;
    }

    public static boolean needRestartDownloadByNetworkChange() {
        Context context = MyApplication.getInstance();
        try (Cursor cursor = context.getContentResolver().query(Downloads.CONTENT_URI,null, null,null, "_id")) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final DownloadRecord.Reader downloadReader = new DownloadRecord.Reader(cursor);
                    final DownloadRecord downloadRecord = downloadReader.newRecord(context);
                    if (downloadRecord.isPauseByNetwork()) {
                        Log.v("need to restart download by network change");
                        return true;
                    }
                } while (cursor.moveToNext());
            }
        }
        Log.v("no need to restart download by network change");
        return false;
    }

    /**
     * Each changeStatus writes a row, so every moved record also triggers the observer.
     */
    private void changeStatusForTimeout(Context context, int status){
        try (Cursor cursor = context.getContentResolver().query(
                Downloads.CONTENT_URI, null,
                "status = ?",
                new String[]{String.valueOf(status)},
                "_id")) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DownloadRecord.Reader reader = new DownloadRecord.Reader(cursor);
                    DownloadRecord download = reader.newRecord(context);
                    download.changeStatus(Downloads.STATUS_SERVICE_TIMEOUT);
                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * execute Service.startForeground().
     *
     */
    private void executeStartForeground(@NonNull Function0<Unit> sendAFAlert) {
        int isAndroidUOrLater;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            isAndroidUOrLater = 1;
        } else {
            isAndroidUOrLater = 0;
        }
        // Notification id 1, with an active notification built from zero progress.
        mForegroundServiceEnabler.startForegroundSafely(
                this,
                1,
                mActiveNotifier.createNotification(
                        0,
                        0),
                isAndroidUOrLater,
                sendAFAlert
        );
    }

    /**
     * Updates the list of downloads. It is an asynchronous function. It is executed once even if updateDownload is
     * called more than once simultaneously.
     */
    private void updateDownload() {
        // In the case of DownloadUpdateThread exists,
        // it means that the update is processed as scheduled.
        // In this case, requesting the update and setting mPendingUpdate will be sufficient.
        // Instead, in the case of mDownloadUpdateThread is not active ( finished ),
        // While generating DownloadUpdateThread,
        // requesting the update and setting mPendingUpdate should be done as a set.
        synchronized (this) {
            // The flag is set under the same lock the update thread checks before exiting. An
            // update requested during a pass is therefore never lost; it either starts a new
            // thread or forces another loop.
            mPendingUpdate = true;
            if (mDownloadUpdateThread == null) {
                mDownloadUpdateThread = new DownloadUpdateThread();
                mDownloadUpdateThread.start();
            }
        }
    }

    /**
     * Reloads the record from the DB and starts it if ready.
     */
    private void updateDownload(DownloadRecord.Reader reader, DownloadRecord record, long now) {
        // Before updating status from the DB status.
        int prevStatus = record.mStatus;
        boolean prevNotified = record.mNotified;

        reader.updateFromDB(record);

        //whether transitions current status to complete or not.
        boolean justCompleted =
                prevNotified && !record.mNotified && Downloads.isStatusCompleted(record.mStatus);

        //whether transitions previous status to complete or not.
        boolean justStartedBefore =
                !Downloads.isStatusCompleted(prevStatus) && (Downloads.isStatusCompleted(record.mStatus));

        // Either transition cancels the completion notification for this id. The id is narrowed to
        // int.
        if (justCompleted || justStartedBefore) {
            mCompleteNotifier.cancel((int) record.mId);
        }

        startIfReady(record, now);
    }

    /**
     * Create a new DownloadRecord and execute startIfReady.
     */
    private DownloadRecord addDownload(DownloadRecord.Reader reader, long now) {
        DownloadRecord record = reader.newRecord(this);
        mRecords.put(record.mId, record);

        // While restricted, new incomplete rows go straight to 601 instead of starting.
        if (mForegroundServiceEnabler.isRestricted() && !record.isComplete()) {
            // replace all to error status if ForegroundServiceRestriction is enabled.
            record.changeStatus(Downloads.STATUS_DOWNLOAD_CANNOT_START_SERVICE_FOR_BG);
        } else {
            startIfReady(record, now);
        }

        return record;
    }

    /**
     * Sends an alert that the service could not be started from the background.
     */
    private void sendFAAlertErrorCannotStartServiceFromBG() {
        Context context = MyApplication.getInstance();
        String errorCode = context.getString(R.string.error_code_download, String.valueOf(Downloads.STATUS_DOWNLOAD_CANNOT_START_SERVICE_FOR_BG));
        AnalyticsTracker tracker = new AnalyticsTracker();
        tracker.sendAlert(new AlertInfo(null, null, null, null), errorCode);
    }

    /**
     * Execute startIfReady according to counting download active status.
     */
    private void startIfReady(DownloadRecord record, long now) {
        // counting other active downloads
        int current_downloads = 0;
        for (DownloadRecord info : mRecords.values()) {
            // Records with the same content id, including this one, do not count toward the
            // concurrency cap.
            if (info.isActiveDownloading() && !TextUtils.equals(info.mContentId, record.mContentId)) {
                current_downloads++;
            }
        }
        record.startIfReady(now, current_downloads, mForegroundServiceEnabler);
    }

    /**
     * Updates the status of the notification icon.
     */
    private void updateNotification(Collection<DownloadRecord> downloads) {
        mActiveNotifier.update(downloads);
        mCompleteNotifier.update(downloads);
    }

    /**
     * Removes the specified download from the list.
     */
    private void removeDownload(long id) {
        DownloadRecord download = mRecords.get(id);
        if (download == null) {
            return;
        }

        if (!download.isComplete()) {
            // Only the in-memory copy changes; the row is already gone from the database.
            download.mStatus = Downloads.STATUS_DOWNLOAD_CANCELED;
        }

        if (download.mFilePath != null) {
            if (download.mStatus == Downloads.STATUS_DOWNLOAD_CANCELED || download.isError()) {
                ContextUtils.deletePartFile(this, download.mContentId);
            }
        }

        mCompleteNotifier.cancel((int) download.mId);
        mRecords.remove(download.mId);
    }

    /**
     * Observes the downloads table and requests an update on every change.
     */
    public class DownloadManagerContentObserver extends ContentObserver {

        public DownloadManagerContentObserver() {
            // Callbacks run on the main thread and only request an update, so they stay cheap.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange) {
            updateDownload();
        }
    }

    /**
     * Thread for updating the list of downloads.
     * <p>
     * It goes through the list of downloads checks its status, notifies
     * about the status changes, creates a download thread, etc.
     * <p>
     * The DownloadUpdateThread instance is requested via the updateDownload method,
     * which never runs more than one of them simultaneously.
     */
    public class DownloadUpdateThread extends Thread {

        public DownloadUpdateThread() {
            super("Queuing Manager Service");
        }

        private void restartService(final long delay) {

            // A one-shot timer that cancels itself inside its task, so its thread ends. The
            // service is restarted only if something is ready when the timer fires.
            Timer t = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (canStartDownload()) {
                        AnimeDownloadServiceExecutor downloadServiceExecutor = new AnimeDownloadServiceExecutor();
                        downloadServiceExecutor.execute(DownloadService.this, new Intent(DownloadService.this, DownloadService.class));
                    }
                    t.cancel();
                }
            };

            Log.v("scheduling retry in " + delay + "ms");
            t.schedule(task, delay);
        }

        private void taskDownload() {
            boolean isActive = false;
            long next = Long.MAX_VALUE;

            for (; ; ) {
                synchronized (DownloadService.this) {
                    // Only the thread registered in mDownloadUpdateThread may run this loop.
                    if (mDownloadUpdateThread != this) {
                        throw new IllegalStateException(
                                "multiple UpdateThreads in DownloadService");
                    }
                    if (!mPendingUpdate) {
                        mDownloadUpdateThread = null;
                        // The service stops when no row needs work, but a delayed restart is still
                        // scheduled when a back-off is pending.
                        if (!isActive) {
                            Log.v("DownloadService stopSelf, because task is none.");
                            stopSelf();
                        }
                        if (next != Long.MAX_VALUE) {
                            restartService(next);
                        }
                        return;
                    }
                    // Cleared before the scan, so any change written during the scan causes
                    // another pass.
                    mPendingUpdate = false;
                }

                long now = System.currentTimeMillis();
                isActive = false;
                next = Long.MAX_VALUE;

                // Ids are removed as rows are seen; whatever is left was deleted from the table.
                Set<Long> idsNoLongerInDatabase = new HashSet<>(mRecords.keySet());

                // The cursor is scanned twice: the first pass handles rows whose status
                // is a restarted thread status, the second pass handles all other rows.
                try (Cursor cursor = getContentResolver()
                        .query(Downloads.CONTENT_URI, null, null, null, "_id")) {
                    if (cursor == null) {
                        // The pass is skipped. Unless another update was requested, the next check
                        // ends the thread and stops the service.
                        continue;
                    }

                    final DownloadRecord.Reader reader
                            = new DownloadRecord.Reader(cursor);
                    final int idColumn = cursor.getColumnIndexOrThrow("_id");
                    final int statusColumn
                            = cursor.getColumnIndexOrThrow("status");

                    boolean queryRunning = true;
                    // Rows in a restarted-thread status are handled first, so they are counted and
                    // started before the other rows.
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        long id = cursor.getLong(idColumn);

                        int cursorStatus = cursor.getInt(statusColumn);

                        // First pass: skip rows not in a restarted thread status
                        if (queryRunning && !Downloads.isStatusRestartedThread(cursorStatus)) {
                            if (cursor.isLast()) {
                                // Moving to the first row and then one before it lets the loop's
                                // moveToNext land on the first row for the second pass.
                                cursor.moveToFirst();
                                cursor.moveToPrevious();
                                queryRunning = false;
                            }
                            continue;
                        }

                        // Second pass: skip rows already handled in the first pass
                        if (!queryRunning && Downloads.isStatusRestartedThread(cursorStatus)) {
                            continue;
                        }

                        // remove this item from removeAllHashSet for ids
                        idsNoLongerInDatabase.remove(id);

                        DownloadRecord download = mRecords.get(id);
                        if (download != null) {
                            updateDownload(reader, download, now);
                        } else {
                            download = addDownload(reader, now);
                        }

                        // any incomplete download keeps the service alive
                        if (!download.isComplete()) {
                            isActive = true;
                        }

                        // 0 keeps the service alive. The smallest positive delay becomes the retry
                        // timer delay.
                        long next_action = download.nextAction(now);
                        if (next_action == 0) {
                            isActive = true;
                        } else if (next_action > 0 && next_action < next) {
                            next = next_action;
                        }

                        // End of the first pass: restart from the first row for the second pass.
                        if (cursor.isLast() && queryRunning) {
                            cursor.moveToFirst();
                            cursor.moveToPrevious();
                            queryRunning = false;
                        }
                    }
                }

                // Remove any records that were deleted.
                for (long id : idsNoLongerInDatabase) {
                    // Runs after the scan, so removals never affect the active count during the
                    // pass.
                    removeDownload(id);
                }

                updateNotification(mRecords.values());
            }
        }

        @Override
        public void run() {
            Log.v("download update thread start");
            // Update passes run at background priority.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                taskDownload();
            } catch (Exception e) {
                Log.w("failed.", e);
                synchronized (DownloadService.this) {
                    if (mDownloadUpdateThread == this) {
                        mDownloadUpdateThread = null;
                    }
                }
            }
            Log.v("download update thread end");
        }
    }
}
