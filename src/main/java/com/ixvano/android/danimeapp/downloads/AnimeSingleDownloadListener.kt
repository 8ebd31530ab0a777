/*
 * Callbacks for a single-episode download; the network confirmation passes a message and a
 * Runnable for the listener to run after the user agrees.
 */
package com.ixvano.android.danimeapp.downloads

import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadRequestInfo

interface AnimeSingleDownloadListener {
    fun onRequestOverwriteConfirmation(requestInfo: AnimeDownloadRequestInfo)
    fun onRequestNetworkConfirmation(message: String, onConfirmed: Runnable)
    fun onStarted()
    fun onSingleDownloadFailed(reason: AnimeDownloadFailureReason)
}
