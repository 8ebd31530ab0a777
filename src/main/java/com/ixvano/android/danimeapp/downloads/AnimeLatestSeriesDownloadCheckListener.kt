/*
 * Callbacks for a latest-episode check, one per outcome; success carries the episode id and the
 * series DRM string.
 */
package com.ixvano.android.danimeapp.downloads

interface AnimeLatestSeriesDownloadCheckListener {
    fun onSucceeded(latestEpisodeId: String, seriesDrm: String)
    fun onNoEpisodesExist()
    fun onLoginRequired()
    fun onFailed(reason: AnimeDownloadFailureReason)
    fun onCancelled()
}
