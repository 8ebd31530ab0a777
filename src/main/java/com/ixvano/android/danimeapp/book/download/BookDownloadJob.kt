/*
 * Runs one book download from a ContentSummary. start asks BookDownloadRequest for download info,
 * and the answer arrives in onInfoReady or onInfoFailed. A ready answer may first delete the
 * existing content when overwrite is set. It then passes the info to BookDownloadTask or
 * EpubDownloadTask, depending on the content data type. cancel sets the error and flag that both
 * callbacks read, so it only changes this class's behaviour if it lands before a callback runs.
 */
package com.ixvano.android.danimeapp.book.download

import com.ixvano.android.danimeapp.log.Log
import unnamed.BookDeleteManager
import unnamed.ContentSummary
import unnamed.ContentType
import unnamed.DaniMeError

class BookDownloadJob(val downloadInfo: ContentSummary, private val overwrite: Boolean)
    : DownloadCancelable {
    override fun getTargetId(): String = contentId
    val contentId: String = downloadInfo.contentId
    private var cancelled = false
    private var requestError: DaniMeError? = null
    /**
     * Starts as downloadInfo; nothing in this class reassigns it.
     */
    var currentInfo: ContentSummary? = downloadInfo
        private set

    /**
     * The error is stored before the flag, so any path that sees cancelled also finds the error to
     * report.
     */
    override fun cancel(requestError: DaniMeError) {
        this.requestError = requestError
        cancelled = true
    }

    fun start() {
        BookDownloadRequest.requestDownload(downloadInfo, this::onInfoReady, this::onInfoFailed)
    }

    private fun onInfoReady(info: BookDownloadRequest) {
        // Deletion runs only when the job has not been cancelled, so an overwrite job cancelled
        // in flight keeps the old content. The result is only logged, and the download proceeds
        // either way.
        if (overwrite && !cancelled) {
            // NOTE: 上書きダウンロードの場合は先に破棄が必要
            val isSuccessDelete = BookDeleteManager().deleteContent(
                DeletableContent.create(contentId, info.contentDataType)
            )
            if (isSuccessDelete) {
                Log.v("Book delete file for overwrite download -> success. contentId:$contentId")
            } else {
                Log.v("Book delete file for overwrite download -> fail. contentId:$contentId")
            }
        }
        // The flag is read again after the optional deletion, so a cancel that arrives during the
        // delete still stops the task from starting.
        if (cancelled) {
            reportError()
        } else {
            when (info.contentDataType) {
                // FIX and WEBTOON content share the same task; only REFLOW goes to the EPUB task.
                ContentType.FIX,
                ContentType.WEBTOON -> {
                    BookDownloadTask.start(info)
                }
                ContentType.REFLOW -> {
                    EpubDownloadTask.start(info)
                }
            }
        }
    }

    private fun onInfoFailed(requestError: DaniMeError) {
        Log.e("Book create BookDownloadInfo failed. contentId:$contentId " +
            "error:${requestError.errorCode} isCancel:$cancelled")
        // When cancelled, the error passed to cancel is reported instead of the request's own
        // error.
        if (cancelled) {
            reportError()
        } else {
            DownloadErrorEvent(contentId, requestError)
        }
    }

    /**
     * キャンセルされた場合に呼ばれる
     */
    private fun reportError() {
        // Copied into a local val so the nullable property can be smart-cast inside the check.
        val reportError = requestError
        if (reportError != null) {
            DownloadErrorEvent(contentId, reportError)
        } else {
            // NOTE: キャンセルの場合は事前に破棄する。
            BookDownloadManager2.getInstance().deleteDownload(
                DeletableContent.create(contentId, downloadInfo.contentType)
            )
        }
    }
}
