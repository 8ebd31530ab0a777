/*
 * Callbacks for a series download: no episodes, finished, failed with a reason, or cancelled.
 */
package com.ixvano.android.danimeapp.downloads

interface AnimeSeriesDownloadListener {
    fun onNoEpisodes()
    fun onFinished()
    fun onSeriesDownloadFailed(reason: AnimeDownloadFailureReason)
    fun onSeriesDownloadCancelled()
}
