/*
 * Callbacks for a series check: the latest episode id on success, or a failure reason.
 */
package com.ixvano.android.danimeapp.downloads

interface AnimeSeriesDownloadCheckListener
{
    fun onSucceeded(latestEpisodeId: String)

    fun onFailed(reason: AnimeDownloadFailureReason)
}
