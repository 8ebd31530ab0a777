/*
 * Fetches the play info for one episode as JSON through a retrying HTTP client and turns the reply
 * into a VideoPlayInfo or a download error code. Parse failures of two known kinds go to the login
 * and simultaneous-playback callbacks. Transport, SSL and status failures each map to their own
 * code. Request cancellation goes to cancelCallback, and the request's ConnectionHandle is
 * returned.
 */
package com.ixvano.android.danimeapp.downloads.download

import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.http.ConnectionHandle
import com.ixvano.android.danimeapp.http.HttpClient
import com.ixvano.android.danimeapp.http.HttpClientWithRetry
import com.ixvano.android.danimeapp.util.HttpUtils
import com.ixvano.android.danimeapp.util.JSONObjectEx
import com.ixvano.android.danimeapp.util.OcspUtils

class GetVideoPlayInfoAPI {
    companion object {
        /**
         * Every code sent to errorCallback starts with this prefix and ends in -1; for example, an
         * empty body gives F0-1.
         */
        private const val ERROR_CODE_PREFIX_DOWNLOAD = "F"
        private const val REQUEST_PARAM_CONTENT_ID = "partId"
        private const val REQUEST_PARAM_VIEW_TYPE = "viewType"
        private const val REQUEST_PARAM_VIEW_TYPE_VALUE = "2"

        private const val ANIME_SERIES_DOWNLOAD = 1
    }

    fun request(
        contentId: String,
        successCallback: (videoPlayInfo: VideoPlayInfo) -> Unit,
        cancelCallback: () -> Unit,
        loginRequiredCallback: () -> Unit,
        simultaneousPlaybackErrorCallback: () -> Unit,
        errorCallback: (errorCode: String) -> Unit,
        sslErrorCallback: (errCode: String, url: String) -> Unit
    ): ConnectionHandle {

        val url = HttpUtils.appendQueryToUrl(
            AccessPoint.getVideoPlayInfoUrl(),
            mapOf(
                REQUEST_PARAM_CONTENT_ID to contentId,
                REQUEST_PARAM_VIEW_TYPE to REQUEST_PARAM_VIEW_TYPE_VALUE
            )
        )

        val context = MyApplication.getInstance()

        val httpClient = HttpClientWithRetry()
        return httpClient.request(
            url,
            HttpClientWithRetry.ContentType.JSON,
            { res ->
                if (res.isOK()) {
                    val responseBodyText = res.bodyText
                    // When the response content is not available.
                    if (responseBodyText == null) {
                        errorCallback(ERROR_CODE_PREFIX_DOWNLOAD + "0-1")
                        return@request
                    }
                    // Any exception thrown in this block, including one thrown by successCallback
                    // itself, reaches the generic handler and produces F103-1, unless it is one of
                    // the two specific types.
                    try {
                        val json = JSONObjectEx(responseBodyText)
                        val videoPlayInfo =
                            VideoPlayInfo(json)

                        successCallback(videoPlayInfo)
                    } catch (exception: LoginRequiredException) {
                        loginRequiredCallback()
                    } catch (exception: SimultaneousPlaybackException) {
                        simultaneousPlaybackErrorCallback()
                    } catch (exception: Exception) {
                        // Caught when body contained something, but it was invalid
                        errorCallback(ERROR_CODE_PREFIX_DOWNLOAD + "103-1")
                    }
                    return@request
                }

                // Without an OK reply, an SSL failure is checked first and reported with an
                // OCSP-derived code and the requested URL.
                if (res.isSSLError()) {
                    val errCode = OcspUtils.getErrorCodeWithPrefix(context, res.ocspCode)
                    sslErrorCallback(errCode, url)
                } else if (res.resultCode != HttpClient.RC_SUCCESS) {
                    // Transport results map to fixed codes. A disabled network and a timeout share
                    // F100-1, a status error gives F101-1, and anything else gives F102-1.
                    when(res.resultCode) {
                        HttpClient.RC_NETWORK_DISABLED -> errorCallback(ERROR_CODE_PREFIX_DOWNLOAD + "100-1")
                        HttpClient.RC_TIMEOUT -> errorCallback(ERROR_CODE_PREFIX_DOWNLOAD + "100-1")
                        HttpClient.RC_STATUS_ERROR -> errorCallback(ERROR_CODE_PREFIX_DOWNLOAD + "101-1")
                        else -> errorCallback(ERROR_CODE_PREFIX_DOWNLOAD + "102-1")
                    }
                } else if (res.resultCode != 200) {
                    // The HTTP status is embedded in the code; a status of 404 gives F404-1.
                    errorCallback(ERROR_CODE_PREFIX_DOWNLOAD + "${res.statusCode}-1")
                }
            },
            {
                // Cancellation is passed straight through, and no error code is produced.
                cancelCallback()
            }
        )

    }
}
