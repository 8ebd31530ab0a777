/*
 * Downloads one book's file and license, and reports the outcome through three lambdas. start
 * first tries the license fetch directly. Only if building or calling the fetcher throws does it
 * fall back to Downloader, which reports back through the FileDownloadListener methods.
 * onLocationReceived then fetches the license for the received location. Both license paths end in
 * notifyIfComplete, which marks the content complete in DownloadStatusRepository before calling
 * successCallback. cancel sets a flag that later steps check; once it is set, results are only
 * logged and neither successCallback nor errorCallback runs.
 */
package com.ixvano.android.danimeapp.book.download

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import unnamed.DaniMeError
import unnamed.FileDownloadListener
import unnamed.DownloadStatus
import unnamed.DownloadStatusRepository
import unnamed.Downloader
import unnamed.ErrorCategory
import unnamed.ErrorCategory2
import unnamed.ErrorReason

/**
 * Description:
 * ダウンロードの結果をコールバックで通知するタスク
 */
internal class BookDownloadTask2(
    private val info: BookDownloadRequest,
    private val progressCallback: (done: Int, total: Int) -> Unit,
    private val successCallback: () -> Unit,
    private val errorCallback: (requestError: DaniMeError) -> Unit
) : FileDownloadListener {
    /**
     * Passed as both done and total, so the caller sees 100 of 100 before the license fetch
     * begins.
     */
    private val MAX_PROGRESS = 100

    private var downloader: Downloader = Downloader()
    private var cancelled = false

    override fun onProgress(done: Int, total: Int) {
        progressCallback(done, total)
    }

    /**
     * Any exception while creating the fetcher or starting the fetch is reported as a
     * FileWriteError, tracked to analytics and sent through onError, where the cancel check still
     * applies.
     */
    override fun onLocationReceived(originLocation: String) {
        if (cancelled) {
            onCancelled()
            return
        }
        try {
            val fetcher = EpubLicenseFetcher.create(originLocation, info.contentId)
            fetcher.fetchLicense(
                successCallback = this::onDownloadSuccess,
                errorCallback = this::onDownloadFailure
            )
        } catch (error: Exception) {
            Log.v("file write failed")
            Log.e(error.message)

            val fwError = DaniMeError(
                ErrorCategory2.AppInternalError,
                ErrorCategory.BookDownloadError,
                ErrorReason.FileWriteError,
                R.string.dialog_message_error_download_damage_data
            )
            AnalyticsTracker().trackError(fwError, info.contentId)
            onError(fwError)
        }
    }

    /**
     * Only logs; the owner gets no callback for a cancelled task.
     */
    override fun onCancelled() {
        Log.v("cancel download. contentId (${info.contentId})")
    }

    /**
     * The flag is set before downloader.cancel, so a listener callback triggered by that call is
     * already seen as cancelled.
     */
    fun cancel() {
        cancelled = true
        Log.i("cancel download")
        Log.v("cancel download. contentId (${info.contentId})")
        downloader.cancel()
    }

    /**
     * The third argument to updateStatuses is an empty string. If the update returns false, an
     * InvalidDatabase error goes straight to errorCallback. This is consistent with the cancel
     * check having already passed at the top.
     */
    private fun notifyIfComplete() {
        if (cancelled) {
            onCancelled()
            return
        }
        val updated = DownloadStatusRepository().updateStatuses(
            listOf(info.contentId), DownloadStatus.COMPLETE_DOWNLOAD, ""
        )
        if (updated) {
            successCallback()
        } else {
            val dbError = DaniMeError(
                ErrorCategory2.AppInternalError,
                ErrorCategory.BookDownloadError,
                ErrorReason.InvalidDatabase,
                R.string.dialog_message_error_download_damage_data
            )
            AnalyticsTracker().trackError(dbError, info.contentId)
            errorCallback(dbError)
        }
    }

    /**
     * The Downloader path runs only inside the catch block, so a normal start never calls
     * startDownload.
     */
    fun start() {
        try {
            val fetcher = EpubLicenseFetcher(info.contentId)
            progressCallback(MAX_PROGRESS, MAX_PROGRESS)
            fetcher.fetchLicense(
                successCallback = this::onLicenseSuccess,
                errorCallback = this::onLicenseFailure
            )
        } catch (e: Exception) {
            // Cancellation is checked only on the fallback path; the direct license fetch starts
            // regardless of the flag.
            if (cancelled) {
                onCancelled()
                return
            }
            Log.i("download start")
            Log.v("download start contentId ${info.contentId} : ${info.contentDownloadUrl}")
            downloader.startDownload(info.contentId, info.contentDownloadUrl, this)
        }
    }

    private fun onLicenseSuccess() {
        Log.v("EPUB get license completed ${info.contentId}")
        notifyIfComplete()
    }

    /**
     * The incoming error is discarded; every license failure is reported as InvalidLicense with
     * the same dialog message.
     */
    private fun onLicenseFailure(requestError: DaniMeError) {
        Log.v("EPUB get license failed ${info.contentId}")
        val fileError = DaniMeError(
            ErrorCategory2.LicenseError,
            ErrorCategory.BookDownloadErrorInEncryptFileGetError,
            ErrorReason.InvalidLicense,
            R.string.dialog_message_error_download_invalid_license
        )
        AnalyticsTracker().trackError(fileError, info.contentId)
        onError(fileError)
    }

    private fun onDownloadSuccess() {
        Log.v("EPUB get license and download completed ${info.contentId}")
        notifyIfComplete()
    }

    /**
     * Reports the same InvalidLicense error as onLicenseFailure, whatever error the fetcher passed
     * in.
     */
    private fun onDownloadFailure(requestError: DaniMeError) {
        Log.v("EPUB get license and download failed ${info.contentId}")
        val fileError = DaniMeError(
            ErrorCategory2.LicenseError,
            ErrorCategory.BookDownloadErrorInEncryptFileGetError,
            ErrorReason.InvalidLicense,
            R.string.dialog_message_error_download_invalid_license
        )
        AnalyticsTracker().trackError(fileError, info.contentId)
        onError(fileError)
    }

    /**
     * Every failure routed here is dropped once cancelled is set, so errorCallback never runs
     * after cancel.
     */
    override fun onError(requestError: DaniMeError) {
        Log.v("download failed contentId ${info.contentId}")
        if (cancelled) {
            onCancelled()
            return
        }
        errorCallback(requestError)
    }
}
