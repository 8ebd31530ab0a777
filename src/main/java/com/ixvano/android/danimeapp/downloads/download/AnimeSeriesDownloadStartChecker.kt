/*
 * Requests an episode's play info and reports whether a following episode can be downloaded next.
 * A response with a non-null nextContentInfoUrl yields canStart true, and the play info is passed
 * along either way. Generic and SSL errors go to the caller's callback first and are then reported
 * to analytics under the DownloadList label. The connection handle is returned to the caller.
 */
package com.ixvano.android.danimeapp.downloads.download

import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.ConnectionHandle

class AnimeSeriesDownloadStartChecker(

) {
    fun checkCanStartFromNext(
        contentId: String,
        successCallback: (canStart: Boolean, videoPlayInfo: VideoPlayInfo) -> Unit,
        cancelCallback: () -> Unit,
        loginRequiredCallback: () -> Unit,
        simultaneousPlaybackErrorCallback: () -> Unit,
        errorCallback: (errCode: String) -> Unit,
        sslErrorCallback: (errCode: String, url: String) -> Unit
    ): ConnectionHandle {
        val getVideoPlayInfoAPI = VideoPlayInfoRequest()
        return getVideoPlayInfoAPI.request(
            contentId,
            {
                successCallback(
                    (null != it.nextContentInfoUrl),
                    it)
            },
            {
                cancelCallback()
            },
            { loginRequiredCallback() },
            { simultaneousPlaybackErrorCallback() },
            { errCode ->
                errorCallback(errCode)
                AnalyticsTracker().sendErrorEvent(errCode, contentId, "DownloadList")
            },
            { errCode, url ->
                sslErrorCallback(errCode, url)
                FADispatcher.getInstance().logSslError(errCode, url,  "DownloadList")
            }
        )
    }
}
