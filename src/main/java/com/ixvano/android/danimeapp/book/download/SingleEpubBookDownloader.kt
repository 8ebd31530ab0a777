/*
 * Drives the download of one EPUB book for a caller that supplies callbacks. checkNeedDownload
 * loads the content summary into contentRecord and decides whether a download is needed; start
 * fails with InvalidDatabase while that record is missing. start checks the device, cancels any
 * queued copy in BookDownloadManager2, sets the shared isDownloading flag, and hands off to
 * DownloadStartGuard, whose success callback creates and starts a BookDownloadTask2. Completion,
 * failure, cancel and cancel failure each clear session and runner and reset isDownloading, and
 * completion also marks the content COMPLETE_DOWNLOAD.
 */
package com.ixvano.android.danimeapp.book.download

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.book.library.UpdateDispatcher
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.network.Network
import java.lang.ref.WeakReference
import unnamed.Cancellable
import unnamed.BookContentUpdate
import unnamed.BookContentsStore
import unnamed.BookInfoHolder
import unnamed.ContentSummary
import unnamed.ContentType
import unnamed.DaniMeError
import unnamed.DeviceChecker
import unnamed.DownloadStatus
import unnamed.ErrorCategory
import unnamed.ErrorCategory2
import unnamed.ErrorReason

/**
 * checkNeedDownload must run before start, because only it fills contentRecord.
 */
class SingleEpubBookDownloader(val contentId: String) {
    private val contentHolder: BookInfoHolder =
        BookInfoHolder(contentId)
    private var contentRecord: ContentSummary? = null
    private var runner: DownloadStartGuard? = null
    private var session: BookDownloadTask2? = null
    private var cancelDelegate: WeakReference<Cancellable>? = null

    /**
     * Calls markStarted on the guard and cancel on the session when each exists, then clears
     * isDownloading. The delegate is held weakly, so cancelCompleted reaches it only if it has not
     * been collected, and it is called at once rather than from a later callback.
     */
    fun cancel(cancelDelegate: WeakReference<Cancellable>) {
        this.cancelDelegate = cancelDelegate
        runner?.markStarted()
        session?.cancel()
        isDownloading = false
        this.cancelDelegate?.get()?.cancelCompleted()
    }

    fun start(
        progressCallback: (Int, Int) -> Unit,
        completeCallback: () -> Unit,
        errorCallback: (DaniMeError) -> Unit,
    ) {
        val entry = contentRecord
        if (entry == null) {
            val fail =
                DaniMeError(
                    ErrorCategory2.AppInternalError,
                    ErrorCategory.BookDownloadError,
                    ErrorReason.InvalidDatabase,
                    R.string.dialog_message_error_download_damage_data
                )
            AnalyticsTracker().trackError(fail, null)
            errorCallback.invoke(fail)
            return
        }
        runner = DownloadStartGuard(entry)
        val contentId = entry.contentId
        if (!DeviceChecker().isValidDevice()) {
            val fail =
                DaniMeError(
                    ErrorCategory2.ErrorCausedByDevice,
                    ErrorCategory.BookDownloadError,
                    ErrorReason.RogueDevice,
                    R.string.dialog_message_error_rogue_device
                )
            // This failure is also reported to the manager through DownloadErrorEvent, unlike the
            // missing-record failure above.
            DownloadErrorEvent(contentId, fail)
            AnalyticsTracker().trackError(fail, contentId)
            errorCallback.invoke(fail)
            return
        }
        val manager = BookDownloadManager2.getInstance()
        // A queued entry for the same id is cancelled in the manager before this download begins.
        if (manager.isQueued(contentId)) {
            manager.cancelDownloads(mutableListOf(contentId))
        }
        isDownloading = true
        runner?.guard(
            { info -> createSession(this, progressCallback, contentId, completeCallback, errorCallback, info) },
            { onCancel(contentId, this) },
            { error -> onCancelFailure(this, errorCallback, error) },
        )
    }

    /**
     * Null until checkNeedDownload has found a summary.
     */
    val id: String?
        get() = contentRecord?.contentId

    fun checkNeedDownload(
        needDownloadCallback: () -> Unit,
        notNeedDownloadCallback: () -> Unit,
        errorCallback: (DaniMeError) -> Unit,
    ) {
        val entry = contentHolder.getSummary()
        if (entry == null) {
            val fail =
                DaniMeError(
                    ErrorCategory2.AppInternalError,
                    ErrorCategory.ContentsCreateError,
                    ErrorReason.EmptyData,
                    R.string.dialog_message_error_content_create_failed
                )
            AnalyticsTracker().trackError(fail, null)
            errorCallback.invoke(fail)
            return
        }
        contentRecord = entry
        val stored =
            BookContentsStore().findByContentId(entry.contentId)
        val downloadStatus: DownloadStatus? = stored?.downloadStatus
        // A stored COMPLETE_DOWNLOAD status returns before the content type is examined.
        if (downloadStatus == DownloadStatus.COMPLETE_DOWNLOAD) {
            notNeedDownloadCallback.invoke()
            return
        }
        // Only REFLOW content asks for a download, and only while the network is up; FIX and
        // WEBTOON report that none is needed.
        when (entry.contentType) {

            ContentType.FIX ->
                notNeedDownloadCallback.invoke()

            ContentType.REFLOW -> {
                if (!Network.getInstance().isNetworkOk()) {
                    val fail =
                        DaniMeError(
                            ErrorCategory2.ErrorCausedByDevice,
                            ErrorCategory.BookDownloadError,
                            ErrorReason.NoSignal,
                            R.string.dialog_message_error_no_signal
                        )
                    AnalyticsTracker().trackError(fail, null)
                    errorCallback.invoke(fail)
                    return
                }
                needDownloadCallback.invoke()
            }

            ContentType.WEBTOON ->
                notNeedDownloadCallback.invoke()
        }


    }

    companion object {
        /**
         * Lives in the companion, so all instances share one flag; start sets it, and completion,
         * failure, cancel and cancel failure clear it.
         */
        var isDownloading = false
            private set

        private fun createSession(
            downloader: SingleEpubBookDownloader,
            progress: (Int, Int) -> Unit,
            contentId: String,
            complete: () -> Unit,
            error: (DaniMeError) -> Unit,
            info: BookDownloadRequest
        ) {
            Log.v("SingleDownloadingEPUBBook initialize")


            val task = BookDownloadTask2(
                info,
                { current, total -> reportProgress(progress, current, total) },
                { onDownloadComplete(downloader, contentId, complete) },
                { downloadError -> onDownloadFailure(downloader, error, downloadError) })
            downloader.session = task
            task.start()
        }

        private fun reportProgress(progress: (Int, Int) -> Unit, current: Int, total: Int) {

            progress.invoke(current, total)
        }

        private fun onDownloadComplete(
            downloader: SingleEpubBookDownloader,
            contentId: String,
            complete: () -> Unit
        ) {
            downloader.session = null
            downloader.runner = null
            isDownloading = false
            // Records the finished download in the library with an empty download path before the
            // caller's complete callback runs.
            val update = BookContentUpdate(
                contentId,
                downloadStatus = DownloadStatus.COMPLETE_DOWNLOAD,
                downloadPath = ""
            )
            UpdateDispatcher(update).dispatchSyncLibrary()
            complete.invoke()
        }

        private fun onDownloadFailure(
            downloader: SingleEpubBookDownloader, error: (DaniMeError) -> Unit,
            downloadError: DaniMeError
        ) {
            downloader.session = null
            downloader.runner = null
            isDownloading = false

            error.invoke(downloadError)

        }

        /**
         * Clears the state but invokes none of the caller's callbacks.
         */
        private fun onCancel(contentId: String, downloader: SingleEpubBookDownloader) {
            Log.v("cancel download. contentId (" + contentId + ")")
            downloader.session = null
            downloader.runner = null
            isDownloading = false
        }

        private fun onCancelFailure(downloader: SingleEpubBookDownloader, error:  (DaniMeError) -> Unit, downloadError: DaniMeError) {
            downloader.session = null
            downloader.runner = null
            isDownloading = false

            error.invoke(downloadError)
        }
    }
}
