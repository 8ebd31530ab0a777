/*
 * Requests download info for one ContentSummary and routes the answer to one of three callbacks.
 * If markStarted was called before the info arrives, the ready result is dropped and
 * cancelCallback runs instead. Failures always go to errorCallback, whether or not markStarted was
 * called.
 */
package com.ixvano.android.danimeapp.book.download

import unnamed.ContentSummary
import unnamed.DaniMeError

typealias DownloadRequestInfoCallback = (BookDownloadRequest) -> Unit
typealias DownloadRequestInfoCancel = () -> Unit
typealias DownloadRequestInfoError = (DaniMeError) -> Unit

class DownloadStartGuard(private val bookDownloadingStartInfo: ContentSummary) {
    /**
     * Read when the response arrives, not when guard is called, so markStarted can still divert an
     * in-flight request.
     */
    private var started = false

    fun markStarted() {
        started = true
    }

    fun guard(
        successCallback: DownloadRequestInfoCallback,
        cancelCallback: DownloadRequestInfoCancel,
        errorCallback: DownloadRequestInfoError
    ) {
        BookDownloadRequest.requestDownload(
            info = bookDownloadingStartInfo,
            successCallback = { onInfoReady(cancelCallback, successCallback, it) },
            errorCallback = { onInfoFailed(errorCallback, it) }
        )
    }

    private fun onInfoReady(
        cancelCallback: DownloadRequestInfoCancel,
        successCallback: DownloadRequestInfoCallback,
        info: BookDownloadRequest
    ) {
        if (started) {
            cancelCallback()
        } else {
            successCallback(info)
        }
    }

    private fun onInfoFailed(errorCallback: DownloadRequestInfoError, requestError: DaniMeError) {
        errorCallback(requestError)
    }

}
