/*
 * Downloads a book's content in segments. start builds a task, registers it with
 * BookDownloadManager2 as the current download, and asks a BookContentLoader for its config. When
 * the config arrives, its configRevision becomes the segment count, and up to DownloadConcurrency
 * segments are requested at once. Each finished segment updates progress and tops the pool back up
 * until completedCount reaches totalCount. The counters and cancel flags are plain task fields
 * shared by the companion callbacks, and every ending is handed to taskQueue, which reports by
 * constructing DownloadTarget or DownloadErrorEvent.
 */
package com.ixvano.android.danimeapp.book.download

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import unnamed.BookContentLoader
import unnamed.DaniMeError
import unnamed.ErrorCategory
import unnamed.ErrorCategory2
import unnamed.ErrorReason
import unnamed.Progress
import unnamed.TaskRunner

class BookDownloadTask(private val info: BookDownloadRequest) : DownloadTask {
    private val taskQueue = TaskRunner()
    private var downloadJob: BookContentLoader? = null
    private var progress: Progress? = null
    /**
     * Set by cancel and checked only when the next segment would start, so requests already in
     * flight are left to the loader's own cancellation.
     */
    private var cancelled = false
    /**
     * Error passed to cancel; when it is non-null, the cancellation is reported as a failure
     * instead of deleting the download.
     */
    private var cancelError: DaniMeError? = null
    /**
     * Keeps the cancel handler from being queued more than once, although cancelled segments, a
     * failed config load and new segment attempts can each call cancelDownload.
     */
    private var cancelHandled = false
    private var totalCount = 0
    private var completedCount = 0
    /**
     * Number of segment requests in flight, raised in downloadNextSegment and lowered first thing
     * in each segment callback.
     */
    private var activeCount = 0
    override fun getTargetId(): String = info.contentId


    /**
     * Stops both config loading and segment downloads on the loader when one exists; a cancel
     * before beginDownload only sets the fields.
     */
    override fun cancel(error: DaniMeError?) {
        cancelError = error
        cancelled = true
        downloadJob?.cancelConfigLoad()
        downloadJob?.cancelDownloads()
    }

    fun register() {
        BookDownloadManager2.getInstance().setCurrentDownload(this)
    }

    /**
     * Re-sends the last recorded progress, if any, without recomputing it.
     */
    fun reportProgress() {
        val c = progress ?: return
        BookDownloadManager2.getInstance()
            .reportProgress(info.contentId, c.progress)
    }

    /**
     * Reports progress only when the loader's configRevision has reached its configVersion; a
     * missing loader or either value being null leaves progress untouched. For example, revision 5
     * with version 5 reports, while revision 3 with version 5 does not.
     */
    fun updateProgress() {
        val cur = downloadJob?.configRevision
        if (cur == null) return
        val max = downloadJob?.configVersion
        if (max == null) return
        if (cur >= max) {
            val p = Progress(cur, max)
            progress = p
            BookDownloadManager2.getInstance()
                .reportProgress(info.contentId, p.progress)
        }
    }

    fun notifyComplete() {
        taskQueue.execute { onDownloadComplete(
            this
        ) }
    }

    /**
     * Once cancelHandled is set, later calls return at once, so onCancelRequested runs once per
     * task.
     */
    fun cancelDownload() {
        if (cancelHandled) return
        cancelHandled = true
        taskQueue.execute { onCancelRequested(
            this
        ) }
    }

    /**
     * A cancelled task hands off to the cancel path instead of requesting more. activeCount rises
     * before the request so that the segment callbacks can lower it; with no configPath, nothing
     * is requested and the count is left alone.
     */
    fun downloadNextSegment() {
        if (cancelled) {
            cancelDownload()
            return
        }
        val downloadPath = downloadJob?.configPath
        if (downloadPath == null) return
        activeCount++
        downloadJob?.requestContent(
            downloadPath,
            { onSegmentComplete(this) },
            { onSegmentCancelled(this) },
            { downloadError -> onSegmentError(this, downloadError) }
        )
    }

    /**
     * The loader is stored in downloadJob before the config request, so cancel can reach it while
     * that request is pending.
     */
    private fun beginDownload() {
        Log.i("download start")
        Log.v("download start contentId " + info.contentId + " : " + info.contentDownloadUrl)
        val loader = BookContentLoader(
            info.contentDownloadUrl,
            info.contentId,
            null,
            null
        )
        downloadJob = loader
        loader.loadConfig(
            { onTotalCountReceived(this) },
            { onTotalCountFailed(this) },
            { downloadError -> onConfigError(this, downloadError) })
    }

    private fun reportError(error: DaniMeError) {
        taskQueue.execute { recordError(this, error) }
    }

    companion object {
        /**
         * Registration comes before loading, so the manager already holds the task when loader
         * callbacks arrive.
         */
        fun start(info: BookDownloadRequest) {
            val task = BookDownloadTask(info)
            task.register()
            task.beginDownload()
        }

        /**
         * Constructing DownloadErrorEvent is itself the report, because its init forwards the
         * error to the manager.
         */
        private fun recordError(task: BookDownloadTask, error: DaniMeError) {
            DownloadErrorEvent(task.info.contentId, error)
        }

        private fun onDownloadComplete(task: BookDownloadTask) {
            Log.v("book download complete " + task.info.contentId)
            DownloadTarget(task.info.contentId)
        }

        /**
         * A cancel that carried an error becomes a download failure; a plain cancel deletes this
         * content id and data type through the manager.
         */
        private fun onCancelRequested(task: BookDownloadTask) {
            val error = task.cancelError
            if (error != null) {
                DownloadErrorEvent(task.info.contentId, error)
                return
            }
            Log.v("cancel download. contentId (" + task.info.contentId + ")")
            BookDownloadManager2.getInstance()
                .deleteDownload(DeletableContent.create(task.info.contentId, task.info.contentDataType))
        }

        /**
         * Uses configRevision as the segment count and launches min(concurrency, total) requests.
         * For example, concurrency 3 with 10 segments starts 3, and with 2 segments starts 2; a
         * count of zero starts none.
         */
        private fun onTotalCountReceived(task: BookDownloadTask) {
            val count = task.downloadJob?.configRevision
            if (count == null) return
            task.totalCount = count
            val concurrency: Int =
                DownloadConcurrency.getInstance().getConcurrency()
            val limit: Int = concurrency.coerceAtMost(task.totalCount)
            for (i in 0..<limit) {
                task.downloadNextSegment()
            }
        }

        private fun onTotalCountFailed(task: BookDownloadTask) {
            task.cancelDownload()
        }

        /**
         * Maps a config-stage error to a book download error: the code picks the message and the
         * original location picks the category. Branches are tried in order, so the named
         * ErrorReason codes win over the 400 to 599 range, and NoSignal is reached only for codes
         * outside that range.
         */
        private fun onConfigError(task: BookDownloadTask, error: DaniMeError) {
            val location: ErrorCategory
            val messageResForCode: Int
            val messageRes: Int
            val code = error.code
            when {
                code == ErrorReason.InvalidJsonParameter.code ->
                    messageResForCode = R.string.dialog_message_error_invalid_json
                code == ErrorReason.InvalidJson.code ->
                    messageResForCode = R.string.dialog_message_error_invalid_json
                code == ErrorReason.NotExpectedObject.code ->
                    messageResForCode = R.string.dialog_message_error_download_damage_data
                code == ErrorReason.EmptyData.code ->
                    messageResForCode = R.string.dialog_message_error_download_damage_data
                code == ErrorReason.EmptyCdnUrl.code ->
                    messageResForCode = R.string.dialog_message_error_empty_cdn_url
                code == ErrorReason.StorageFull.code ->
                    messageResForCode = R.string.dialog_message_error_storage_full
                code == ErrorReason.DownloadFailed.code ->
                    messageResForCode = R.string.dialog_message_error_download_failed
                code in 400..<600 ->
                    messageResForCode = R.string.dialog_message_error_download_failed
                code == ErrorReason.NoSignal.code ->
                    messageResForCode = R.string.dialog_message_error_no_signal
                else ->
                    messageResForCode = R.string.dialog_message_error_download_failed
            }
            // Errors raised while creating contents keep that origin in their category, and
            // EmptyData there shows dialog_message_error_empty_data instead of the damaged-data
            // message. Every other origin becomes a config-file fetch error, so EmptyData from
            // elsewhere shows the damaged-data message.
            if (error.location == ErrorCategory.ContentsCreateError) {
                location = ErrorCategory.BookDownloadErrorInContentsCreateError
                if (error.code == ErrorReason.EmptyData.code) {
                    messageRes = R.string.dialog_message_error_empty_data
                } else {
                    messageRes = messageResForCode
                }
            } else {
                location = ErrorCategory.BookDownloadErrorInConfigFileGetError
                messageRes = messageResForCode
            }
            val downloadError =
                DaniMeError(
                    error.type,
                    location,
                    error.code,
                    messageRes
                )
            AnalyticsTracker().trackError(downloadError, task.targetId)
            task.reportError(downloadError)
        }

        /**
         * Order matters: activeCount drops first so free slots are counted correctly, and
         * completedCount rises before the finish check. With concurrency 3, 10 segments and 3 in
         * flight, one completion leaves activeCount at 2 and starts 1 more; the tenth completion
         * calls notifyComplete instead.
         */
        private fun onSegmentComplete(task: BookDownloadTask) {
            task.activeCount--
            task.updateProgress()
            task.completedCount++
            try {
                if (task.completedCount >= task.totalCount) {
                    Log.v("complete download " + task.totalCount + " / " + task.completedCount)
                    task.notifyComplete()
                    return
                }
                val concurrency: Int =
                    DownloadConcurrency.getInstance()
                        .getConcurrency()
                // Concurrency is read again here, so the refill follows its current value; when
                // activeCount already meets it, nothing new starts.
                if (concurrency <= task.activeCount) {
                    Log.v("limit download now parallel download = " + task.activeCount + " limit download count = " + concurrency)
                    return
                }
                val loopCount: Int = concurrency - task.activeCount
                Log.v("execute download loop = " + loopCount + " now parallel = " + task.activeCount + " limit = " + concurrency)
                for (i in 0..<loopCount) {
                    task.downloadNextSegment()
                }
            } catch (e: Exception) {
                Log.e("nextDownload failed", e)
                val downloadError =
                    DaniMeError(
                        ErrorCategory2.ServerError,
                        ErrorCategory.BookDownloadError,
                        ErrorReason.DownloadFailed,
                        R.string.dialog_message_error_download_failed
                    )
                AnalyticsTracker().trackError(downloadError, task.targetId)
                task.reportError(downloadError)
            }
        }

        /**
         * A cancelled segment frees its slot and goes through the cancel path, which runs once per
         * task.
         */
        private fun onSegmentCancelled(task: BookDownloadTask) {
            task.activeCount--
            task.cancelDownload()
        }

        /**
         * Every segment failure is reported under the encrypted-file category, with the message
         * chosen by code. Each failing segment reports on its own, and the other segments are not
         * cancelled here.
         */
        private fun onSegmentError(task: BookDownloadTask, error: DaniMeError) {
            task.activeCount--
            val messageRes =
                when (error.code) {
                    ErrorReason.EmptyCertificateSessionId.code ->
                        R.string.dialog_message_error_invalid_license
                    ErrorReason.CreateContentFacadeError.code ->
                        R.string.dialog_message_error_invalid_file
                    ErrorReason.InvalidLicense.code ->
                        R.string.dialog_message_error_download_invalid_license
                    ErrorReason.EmptyCdnUrl.code ->
                        R.string.dialog_message_error_empty_cdn_url
                    ErrorReason.StorageFull.code ->
                        R.string.dialog_message_error_storage_full
                    ErrorReason.EmptyData.code ->
                        R.string.dialog_message_error_download_damage_data
                    ErrorReason.FileWriteError.code ->
                        R.string.dialog_message_error_download_damage_data
                    ErrorReason.DownloadFailed.code ->
                        R.string.dialog_message_error_download_failed
                    else ->
                        R.string.dialog_message_error_download_failed
                }
            val downloadError =
                DaniMeError(
                    error.type,
                    ErrorCategory.BookDownloadErrorInEncryptFileGetError,
                    error.code,
                    messageRes
                )
            AnalyticsTracker().trackError(downloadError, task.targetId)
            task.reportError(downloadError)
        }
    }
}
