/*
 * Runs book downloads one at a time from a shared instance. enqueue marks jobs WAIT_DOWNLOAD in
 * the status repository and appends them to waitingList, and startNextDownload takes the head,
 * marks it DOWNLOADING and starts it as currentDownload. Failure and deletion handlers, and
 * completion when its status write succeeds, move on to the next job, and BookDownloadService is
 * stopped once the list is empty. Most methods that touch waitingList or currentDownload are
 * synchronized on the manager. Delegate callbacks are posted to a single-thread executor, so they
 * arrive in the order they were posted and do not run on the calling thread.
 */
package com.ixvano.android.danimeapp.book.download

import android.content.Intent
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.book.library.BookLibrary
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.MemberTypeUtil
import unnamed.DaniMeError
import unnamed.CompletedBookStore
import unnamed.DownloadStateRestorer
import unnamed.DownloadStatus
import unnamed.DownloadStatusRepository
import unnamed.ErrorCategory
import unnamed.ErrorOrigin
import unnamed.ErrorReason
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.min

/**
 * 書籍のダウンロードを管理するクラスです
 */
class BookDownloadManager2 {

    ////////////////////////////////////// プロパティ ////////////////////////////////////////
    val statusStore = DownloadStatusRepository()
    /**
     * A job's download info is registered here when the job starts, and the book is marked
     * completed once its COMPLETE_DOWNLOAD write succeeds.
     */
    val completedBooks = CompletedBookStore()

    /**
     * There is one worker thread, so posted delegate callbacks run one at a time. Progress events
     * from reportProgress share this queue, so they stay in order with start, failure and
     * completion events.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds jobs that have not started yet, in FIFO order. startNextDownload always takes index 0,
     * and access is guarded by the manager's monitor.
     */
    private val waitingList = mutableListOf<BookDownloadJob>()
    /**
     * Holds the running task, or null when nothing is running. getQueueSize counts it as one extra
     * entry.
     */
    private var currentDownload: DownloadCancelable? = null
    /**
     * The delegate is held weakly, so once it is collected, get() returns null and each posted
     * callback does nothing.
     */
    var delegateRef: WeakReference<DownloadDelegate>? = null

    /**
     * ダウンロード進捗状況を表す
     * @param contentId コンテンツID
     * @param progress 進捗状況
     */
    fun reportProgress(contentId: String, progress: Float) {
        // Not synchronized; it only posts to the executor, and delegateRef is read when the posted
        // task runs.
        executor.execute { delegateRef?.get()?.onProgress(contentId, progress) }
    }

    /**
     * ダウンロード失敗
     * @param downloadFailedBook ダウンロードに失敗したコンテンツ
     */
    @Synchronized
    fun onDownloadFailed(downloadFailedBook: DownloadErrorEvent) {
        // 致命的なエラーの場合、待ち行列のコンテンツを全て失敗状態に変更する
        if (downloadFailedBook.requestError.isRetryable()) {
            // When isRetryable() is true, every waiting job is marked FAIL_DOWNLOAD with the same
            // error code and reported through onFailed. The list is then emptied, so the
            // startNextDownload call below finds no job and stops the service.
            Log.v("failed download (Fatal error) contentId:${downloadFailedBook.contentId} ${downloadFailedBook.requestError.errorCode}")

            // 失敗状態に変更
            waitingList.forEach {
                statusStore.updateStatuses(
                    dataList = listOf(it.contentId),
                    status = DownloadStatus.FAIL_DOWNLOAD,
                    downloadErrorCode = downloadFailedBook.requestError.errorCode
                )
                executor.execute { delegateRef?.get()?.onFailed(it.contentId, downloadFailedBook.requestError) }
            }

            clearWaitingList()

            // セッションエラーの場合
            if (downloadFailedBook.requestError.isSessionExpired) {
                // On session expiry the error message is shown (an empty string if it has none),
                // and member type 0 is saved.
                BookLibrary.getInstance()?.showMessage(downloadFailedBook.requestError.message ?: "")
                MemberTypeUtil.saveMemberType(MyApplication.getInstance(), 0)
            }
        }

        // つぎのダウンロードを開始
        startNextDownload()

        // This job's own status is written only after the next job has already been started. If
        // the write fails, an InvalidDatabase error is tracked and the delegate gets
        // onDatabaseError instead of onFailed.
        if (statusStore.updateStatuses(
                listOf(downloadFailedBook.contentId),
                status = DownloadStatus.FAIL_DOWNLOAD,
                downloadErrorCode = downloadFailedBook.requestError.errorCode
            )
        ) {
            executor.execute { delegateRef?.get()?.onFailed(downloadFailedBook.contentId, downloadFailedBook.requestError) }
        } else {
            val error = DaniMeError(
                    ErrorOrigin.AppInternalError,
                    ErrorCategory.BookDownloadError,
                    ErrorReason.InvalidDatabase,
                    R.string.dialog_message_error_download_damage_data)
            AnalyticsTracker().trackError(error, downloadFailedBook.contentId)
            executor.execute { delegateRef?.get()?.onDatabaseError() }
        }
    }

    /**
     * ダウンロード完了
     * @param downloadCompleteBook ダウンロードが完了したコンテンツ
     */
    @Synchronized
    fun onDownloadComplete(downloadCompleteBook: DownloadTarget) {
        // The book is marked completed, the next job started and onCompleted posted only if this
        // write succeeds. If it fails, currentDownload is left unchanged and the queue does not
        // advance from here.
        if (statusStore.updateStatuses(
                listOf(downloadCompleteBook.contentId),
                status = DownloadStatus.COMPLETE_DOWNLOAD
            )
        ) {
            completedBooks.markCompleted(downloadCompleteBook.contentId)
            startNextDownload()
            executor.execute { delegateRef?.get()?.onCompleted(downloadCompleteBook.contentId) }
        } else {
            val error = DaniMeError(
                    ErrorOrigin.AppInternalError,
                    ErrorCategory.BookDownloadError,
                    ErrorReason.InvalidDatabase,
                    R.string.dialog_message_error_download_damage_data)
            AnalyticsTracker().trackError(error, downloadCompleteBook.contentId)
            executor.execute { delegateRef?.get()?.onDatabaseError() }
        }
    }

    /**
     * キュー(待ち行列)をクリアする
     */
    @Synchronized
    fun clearWaitingList() {
        waitingList.clear()
    }

    /**
     * ダウンロードキューに格納されている未完了のダウンロード数を取得する
     * @return ダウンロードキューに格納されている未完了のダウンロード数
     */
    @Synchronized
    fun getQueueSize(): Int {
        // Example: three waiting jobs plus a running one give 4; with nothing running the result
        // is 3.
        return waitingList.size + if (currentDownload != null) 1 else 0
    }

    /**
     * IDの数[itemList]から、999件ずつDBアクセスを分割する回数を算出する
     */
    fun countBatches(itemList: List<String>): Int {
        // Example: 0 IDs give 0 batches, 999 give 1, 1000 give 2, and 2500 give 3 (2500 / 999.0 is
        // about 2.5, rounded up).
        return ceil(itemList.size / 999.0).toInt()
    }

    /**
     * 待ちリストを取得
     * @return 待ちリスト
     */
    @Synchronized
    fun getWaitingList(): List<BookDownloadJob> {
        // Returns a copy, so callers can iterate without the lock while the queue keeps changing.
        return waitingList.toList()
    }

    /**
     * インスタンス
     */
    companion object {
        /**
         * インスタンス取得用
         */
        private val instance = BookDownloadManager2()

        /**
         * Returns the single instance created when the companion object is initialized.
         */
        fun getInstance(): BookDownloadManager2 {
            return instance
        }
    }

    /**
     * エラー発生時に呼び出す
     * @param error エラー
     */
    @Synchronized
    fun reportError(error: DaniMeError) {
        // If nothing is running, the next waiting job is started first so that the error cancels
        // it. With an empty queue, currentDownload stays null and the cancel call does nothing.
        if (currentDownload == null) {
            startNextDownload()
        }
        currentDownload?.cancel(error)
    }

    /**
     * 待ち行列の次のダウンロードを開始する
     */
    @Synchronized
    fun startNextDownload() {
        // Cleared first so that if startDownload's status write fails, the manager is left idle
        // instead of still holding the finished task.
        currentDownload = null
        if (waitingList.isNotEmpty()) {
            Log.v("waitingList is not Empty.")
            // The head is removed before it starts, so a job whose DOWNLOADING write fails is
            // dropped, and no other job is tried in this call.
            startDownload(waitingList.removeAt(0))
        } else {
            // With no job left the service is stopped; if MyApplication.getInstance() returns
            // null, the stop is skipped.
            val intent=Intent(MyApplication.getInstance(), BookDownloadService::class.java)
            MyApplication.getInstance()?.stopService(intent)
        }
    }

    /**
     * 未ダウンロードを起動する
     */
    fun initializeInBackground() {
        // Takes the manager's monitor on a new thread, so the caller is not blocked by a
        // synchronized call already in progress. The next job starts only if nothing is running.
        Thread {
            synchronized(this@BookDownloadManager2) {
                if (currentDownload == null) {
                    startNextDownload()
                }
            }
        }.start()
    }

    /**
     * ダウンロードキューに登録する
     * @return 失敗時はエラー、成功時はnull
     */
    @Synchronized
    fun enqueue(requestList: List<BookDownloadJob>): DaniMeError? {
        // All IDs are first marked WAIT_DOWNLOAD in batches of 999. On the first failed batch the
        // error is tracked and returned and no job is queued, but earlier batches stay written.
        // Queueing alone never starts a download.
        val contentIds = ArrayList<String>()
        for (request in requestList) {
            contentIds.add(request.contentId)
        }
        val error = updateStatusInBulk(
                contentIds,
                DownloadStatus.WAIT_DOWNLOAD)
        if (error != null) {
            AnalyticsTracker().trackError(error, null)
            return error
        }
        waitingList.addAll(requestList)
        Log.v("Book add download queue size:" + requestList.size)

        return null
    }

    /**
     * 進捗状況の通知を再開します。
     */
    @Synchronized
    fun refreshProgress() {
        // The task is read once so both type checks see the same object. Only BookDownloadTask and
        // EpubDownloadTask re-send progress; other task types are skipped.
        val download = currentDownload
        if (download is BookDownloadTask) {
            download.reportProgress()
        }
        if (download is EpubDownloadTask) {
            download.reportProgress()
        }
    }

    /**
     * イベントの通知先
     * @param delegate 通知先
     */
    fun setDelegate(delegate: DownloadDelegate) {
        // Not synchronized. Callbacks already posted read the reference when they run, so they go
        // to the new delegate.
        delegateRef = WeakReference(delegate)
    }

    /**
     * ダウンロードを開始する
     */
    @Synchronized
    fun startDownload(target: BookDownloadJob) {
        // The job becomes current, is announced through onStarted, is registered in completedBooks
        // and is started only after its DOWNLOADING write succeeds. Otherwise it is not started
        // and onDatabaseError is posted.
        if (statusStore.updateStatuses(
                listOf(target.contentId),
                status = DownloadStatus.DOWNLOADING
        )) {
            setCurrentDownload(target)
            executor.execute { delegateRef?.get()?.onStarted(target.contentId) }
            // ダウンロードを開始する時に登録しておく
            completedBooks.register(target.downloadInfo)
            target.start()
        } else {
            val error = DaniMeError(
                    ErrorOrigin.AppInternalError,
                    ErrorCategory.BookDownloadError,
                    ErrorReason.InvalidDatabase,
                    R.string.dialog_message_error_download_damage_data)
            AnalyticsTracker().trackError(error, target.contentId)
            executor.execute { delegateRef?.get()?.onDatabaseError() }
        }
    }

    /**
     * 前回の状態を復元する
     */
    @Synchronized
    fun restoreState() {
        // Each error the restorer reports goes to reportError, which starts the next job if
        // nothing is running and then cancels the running task.
        DownloadStateRestorer().restore {
            reportError(it)
        }
    }

    /**
     * ダウンロード中のタスクを設定する
     * @param task
     */
    @Synchronized
    fun setCurrentDownload(task: DownloadCancelable) {
        currentDownload = task
    }

    /**
     * ステータス状態を更新する
     */
    fun updateStatusInBulk(ids: List<String>, status: DownloadStatus): DaniMeError? {
        // Not synchronized, and it writes through a new DownloadStatusRepository rather than
        // statusStore. Example: 2500 IDs make three writes of 999, 999 and 502. It stops at the
        // first failed batch and returns an InvalidDatabase error; null means every batch
        // succeeded.
        val batchCount = countBatches(ids)
        for (i in 0 until batchCount) {
            val batch = getBatch(i, ids)
            val isSuccess = DownloadStatusRepository().updateStatuses(batch, status = status, downloadErrorCode = "")
            if (!isSuccess) {
                Log.v("Book update DB in bulk status:" + status + " -> FAILED. size:" + batch.size)
                return DaniMeError(
                        ErrorOrigin.AppInternalError,
                        ErrorCategory.BookDownloadError,
                        ErrorReason.InvalidDatabase,
                        R.string.dialog_message_error_download_damage_data)
            } else {
                Log.v("Book update DB in bulk status:" + status + " -> SUCCESS. size:" + batch.size)
            }
        }
        return null
    }

    /**
     * すべてのダウンロードをキャンセルする
     */
    @Synchronized
    fun cancelAll() {
        // Gathers the targetId of each waiting job and of the running task, then hands them to
        // cancelDownloads, which matches waiting jobs by contentId.
        val ids = ArrayList<String>()
        for (request in waitingList) {
            ids.add(request.targetId)
        }
        val targetId = currentDownload?.targetId
        if (targetId != null) {
            ids.add(targetId)
        }
        cancelDownloads(contentIdList = ids)
    }

    /**
     * ダウンロードをキャンセルする
     * @param contentIdList キャンセル対象のコンテンツID
     */
    @Synchronized
    fun cancelDownloads(contentIdList: List<String>, action: (()->Unit)?=null) {
        // With an empty list, nothing is cancelled and action is never invoked.
        if (contentIdList.isEmpty()) {
            Log.v("Book cancel download target does not exist.")
            return
        }
        Log.v("Book cancel download target size:" + contentIdList.size)
        val waitingIdList = ArrayList<String>()
        for (contentId in contentIdList) {
            // Every waiting job with a listed contentId is removed. waitingIdList records the ID
            // once per removed job, so duplicate jobs give duplicate callbacks.
            waitingList.removeAll { item ->
                if (item.contentId == contentId) {
                    Log.v("Book cancel download contentId:$contentId is exist in waitingList")
                    waitingIdList.add(contentId)
                    true
                } else {
                    false
                }
            }
        }

        for (contentId in contentIdList) {
            // Only the first matching ID cancels the running task, with a null error. That ID is
            // not added to waitingIdList, so its status is not reset here.
            if (currentDownload?.targetId == contentId) {
                currentDownload?.cancel(null)
                break
            }
        }
        Log.v("Book waiting download size: " + waitingIdList.size)
        // キャンセルやダウンロード待機ステータスをNO_DOWNLOADに戻す
        if (waitingIdList.isNotEmpty()) {
            // Each cancelled waiting ID gets its own posted task, which runs onContentCancelled
            // and then action, so action runs once per ID. If only the running task matched,
            // action is never invoked.
            waitingIdList.forEach {
                executor.execute {
                    delegateRef?.get()?.onContentCancelled(it)
                    action?.invoke()
                }
            }
            // Cancelled waiting jobs go back to NO_DOWNLOAD. onCancelFinished is posted only if
            // this write succeeds, and it runs after all the per-ID callbacks.
            val error = updateStatusInBulk(waitingIdList, status = DownloadStatus.NO_DOWNLOAD)
            if (error != null) {
                AnalyticsTracker().trackError(error, null)
                executor.execute { delegateRef?.get()?.onDatabaseError() }
            } else {
                executor.execute { delegateRef?.get()?.onCancelFinished() }
            }
        }
    }

    /**
     * ダウンロードを削除する
     */
    @Synchronized
    fun deleteDownload(deletableContent: DeletableContent) {
        // Moves to the next job whatever content was deleted, then posts onDeleted.
        getInstance().startNextDownload()
        executor.execute { delegateRef?.get()?.onDeleted(deletableContent) }
    }

    /**
     * 指定されたコンテンツがダウンロードキューに登録されているかを取得する
     * @param contentId コンテンツID
     * @return true: 登録されている false: されていない
     */
    @Synchronized
    fun isQueued(contentId: String): Boolean {
        // True when the ID is waiting or matches the running task's targetId.
        for (waiting in waitingList) {
            if (waiting.contentId == contentId) {
                return true
            }
        }
        return currentDownload?.targetId == contentId
    }

    /**
     * 999の数でバッチ分割された配列を取得する
     * @param index バッチインデックス
     * @return バッチで区切ったarray
     */
    fun getBatch(index: Int, ids: List<String>): List<String> {
        // Example: with 2500 IDs, index 1 covers indices 999 to 1997, and index 2 covers 1998 to
        // 2499 (502 items).
        val startIndex = index * 999
        // Clamping to ids.size keeps the last batch short; an index at or past countBatches gives
        // an empty list (index 3 of 2500 IDs gives start 2997 and end 2500).
        val endIndex = min((index + 1) * 999, ids.size)
        val list = ArrayList<String>()
        for (idIndex in startIndex until endIndex) {
            list.add(ids[idIndex])
        }

        return list.toList()
    }

    /////////////////////////////////// インナークラス //////////////////////////////////////
    interface DownloadDelegate {

        /**
         * From this manager, every callback is posted to its executor thread, not run on the
         * thread that caused it.
         */
        fun onProgress(contentId: String, progress: Float)
        fun onStarted(contentId: String)
        /**
         * Sent for the failed job and, when the error is retryable, also for each job that was
         * waiting.
         */
        fun onFailed(contentId: String, error: DaniMeError)
        fun onCompleted(contentId: String)
        fun onDeleted(deletableContent: DeletableContent)
        /**
         * Sent when a status write fails, in place of that job's started, completed or failed
         * event.
         */
        fun onDatabaseError()
        fun onContentCancelled(contentId: String)
        fun onCancelFinished()

    }

}
