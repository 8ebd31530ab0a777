/*
 * Prepares an EPUB book. start registers the task with BookDownloadManager2; if the file is
 * already on disk, it only fetches the license, otherwise it downloads the file through Downloader
 * with the task as listener. When the download reports where the file landed, the file is moved
 * into place and its license is fetched. The cancelled flag is checked at each listener step, so
 * after a cancel, later results take the cancel path. Success, error and cancel all end on
 * taskQueue by constructing DownloadTarget or DownloadErrorEvent, or by deleting the content.
 */
package com.ixvano.android.danimeapp.book.download

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import unnamed.DaniMeError
import unnamed.FileDownloadListener
import unnamed.Downloader
import unnamed.ErrorCategory
import unnamed.ErrorCategory2
import unnamed.ErrorReason
import unnamed.Progress
import unnamed.TaskRunner

class EpubDownloadTask(private val info: BookDownloadRequest) : FileDownloadListener, DownloadTask {
    /**
     * Runs the download with this task as its listener, and is also what cancel stops.
     */
    private val cancelToken = Downloader()
    private val taskQueue = TaskRunner()
    private var progress: Progress? = null
    private var cancelled = false
    private var cancelError: DaniMeError? = null
    override fun getTargetId(): String = info.contentId


    /**
     * Records the error and flag before stopping the Downloader, so listener callbacks that still
     * arrive route to onCancelled.
     */
    override fun cancel(error: DaniMeError?) {
        cancelError = error
        cancelled = true
        Log.i("cancel download")
        Log.v("cancel download. contentId (" + info.contentId + ")")
        cancelToken.cancel()
    }

    override fun onProgress(current: Int, max: Int) {
        val p = Progress(max, current)
        progress = p
        BookDownloadManager2.getInstance().reportProgress(info.contentId, p.progress)
    }

    /**
     * Receives the downloaded file's location. create moves the file and throws if the move fails;
     * any exception becomes a FileWriteError with the damaged-data message, sent through onError
     * so that a cancel still takes precedence.
     */
    override fun onLocationReceived(originLocation: String) {
        if (cancelled) {
            onCancelled()
            return
        }
        try {
            val task = this
            val fetcher = EpubLicenseFetcher.create(originLocation, info.contentId)
            fetcher.fetchLicense(
                { onDownloadAndLicenseComplete(task) },
                { downloadError -> onDownloadAndLicenseFailed(task, downloadError) })
        } catch (e: Exception) {
            Log.e("file write failed", e)
            val downloadError: DaniMeError = DaniMeError(
                ErrorCategory2.AppInternalError,
                ErrorCategory.BookDownloadError,
                ErrorReason.FileWriteError,
                R.string.dialog_message_error_download_damage_data
            )
            AnalyticsTracker().trackError(downloadError, info.contentId)
            onError(downloadError)
        }
    }

    override fun onCancelled() {
        taskQueue.execute {
            onCancelRequested(
                this
            )
        }
    }

    /**
     * After a cancel, an error is handled as the cancellation rather than reported.
     */
    override fun onError(requestError: DaniMeError) {
        if (cancelled) {
            onCancelled()
            return
        }
        taskQueue.execute {
            recordRequestError(
                this,
                requestError
            )
        }
    }

    fun onDownloadCompleted() {
        if (cancelled) {
            onCancelled()
            return
        }
        taskQueue.execute { registerDownloadTarget(this) }
    }

    fun reportProgress() {
        val p = progress ?: return
        BookDownloadManager2.getInstance().reportProgress(info.contentId, p.progress)
    }

    companion object {
        fun start(info: BookDownloadRequest) {
            val task = EpubDownloadTask(info)
            BookDownloadManager2.getInstance().setCurrentDownload(task)
            // A file already on disk only needs its license; a missing one is downloaded first.
            try {
                // The constructor throws when the file is not on disk, which sends control to the
                // catch; any other exception in this block also falls through to a fresh download.
                val fetcher = EpubLicenseFetcher(info.contentId)
                Log.v("download complete contentId " + info.contentId)
                fetcher.fetchLicense(
                    { onLicenseComplete(info, task) },
                    { downloadError -> onLicenseFailed(info, task, downloadError) })
            } catch (e: Exception) {
                Log.i("download start")
                Log.v("download start contentId " + info.contentId + " : " + info.contentDownloadUrl)
                // A cancel that arrived before this point skips starting the download.
                if (task.cancelled) {
                    task.onCancelled()
                    return
                }
                task.cancelToken.startDownload(info.contentId, info.contentDownloadUrl, task)
            }
        }

        private fun onLicenseComplete(info: BookDownloadRequest, task: EpubDownloadTask) {
            Log.v("EPUB get license completed " + info.contentId)
            task.onDownloadCompleted()
        }

        /**
         * The incoming error is discarded, so every license failure is reported as the same
         * InvalidLicense error.
         */
        private fun onLicenseFailed(info: BookDownloadRequest, task: EpubDownloadTask, error: DaniMeError) {
            Log.v("EPUB get license failed " + info.contentId)
            val downloadError = DaniMeError(
                ErrorCategory2.LicenseError,
                ErrorCategory.BookDownloadErrorInEncryptFileGetError,
                ErrorReason.InvalidLicense,
                R.string.dialog_message_error_download_invalid_license
            )
            AnalyticsTracker().trackError(downloadError, info.contentId)
            task.onError(downloadError)
        }

        private fun onCancelRequested(task: EpubDownloadTask) {
            val error = task.cancelError
            if (error != null) {
                DownloadErrorEvent(task.info.contentId, error)
                return
            }
            Log.v("cancel download. contentId (" + task.info.contentId + ")")
            BookDownloadManager2.getInstance()
                .deleteDownload(DeletableContent.create(task.info.contentId, task.info.contentDataType))
        }

        private fun registerDownloadTarget(task: EpubDownloadTask) {
            DownloadTarget(task.info.contentId)
        }

        private fun recordRequestError(task: EpubDownloadTask, error: DaniMeError) {
            DownloadErrorEvent(task.info.contentId, error)
        }

        private fun onDownloadAndLicenseComplete(task: EpubDownloadTask) {
            Log.v("EPUB get license and download completed " + task.info.contentId)
            task.onDownloadCompleted()
        }

        /**
         * Like onLicenseFailed, this replaces the error argument with a fixed InvalidLicense
         * error.
         */
        private fun onDownloadAndLicenseFailed(task: EpubDownloadTask, error: DaniMeError) {
            Log.v("EPUB get license and download failed " + task.info.contentId)
            val downloadError = DaniMeError(
                ErrorCategory2.LicenseError,
                ErrorCategory.BookDownloadErrorInEncryptFileGetError,
                ErrorReason.InvalidLicense,
                R.string.dialog_message_error_download_invalid_license
            )
            AnalyticsTracker().trackError(downloadError, task.info.contentId)
            task.onError(downloadError)
        }
    }
}
