/*
 * Sends an HTTP DELETE to the volume read-status URL, with the query built from the request data
 * given to the constructor. The companion handleResponse calls successCallback only when isOK()
 * holds. Otherwise it builds the error: no error body means no signal, and a body produces an
 * error created from the status code and body text. Each failure is logged with the volume ids
 * from the request data before errorCallback runs.
 */
package unnamed

import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.BookHttpClient

class DeleteVolumeReadStatusRequest(val requestData: ReadingHistoryRequest2) {
    companion object {
        private fun handleResponse(
            successCallback: () -> Unit,
            request: DeleteVolumeReadStatusRequest,
            errorCallback: (DaniMeError) -> Unit,
            response: BookHttpClient.Response
        ) {
            if (response.isOK()) {
                successCallback()
            } else {
                // A missing error body is treated as a device-side no-signal error, not as a
                // server failure.
                val error = when (response.getErrorBody()) {
                    null -> {
                        DaniMeError(
                            ErrorCategory2.ErrorCausedByDevice,
                            ErrorCategory.BookDeleteVolumeReadStatusError,
                            ErrorReason.NoSignal,
                            R.string.dialog_message_error_no_signal
                        )
                    }
                    else -> {
                        DaniMeError.create(
                            ErrorCategory2.fromStatusCode(response.getStatusCode()),
                            ErrorCategory.BookDeleteVolumeReadStatusError,
                            response.getStatusCode(),
                            response.getErrorBodyText()
                        )
                    }
                }
                // The failure is logged before the caller is told about it.
                request.reportError(error)
                errorCallback(error)
            }
        }
    }

    fun sendRequest(successCallback: () -> Unit, errorCallback: (DaniMeError) -> Unit) {
        val url = AccessPoint.getUrl(
            R.id.url_volume_read_status
        )
        // Without a URL the error is reported synchronously and the method returns before any
        // client is created.
        if (url == null) {
            val error = DaniMeError(
                ErrorCategory2.AppInternalError,
                ErrorCategory.BookDeleteVolumeReadStatusError,
                ErrorReason.InvalidUrl,
                R.string.dialog_message_error_invalid_url
            )
            reportError(error)
            errorCallback(error)
            return
        }
        // Each call builds its own client; this class keeps no reference to it, so the request
        // cannot be cancelled from here.
        BookHttpClient(MyApplication.getInstance()).apply {
            addUuidToHeader()
            setTimeout(30000)
            setMethod(BookHttpClient.METHOD_DELETE)
            requestThread(
                "$url?${requestData.buildRequest()}",
                null,
                null,
                { response ->
                    handleResponse(
                        successCallback,
                        this@DeleteVolumeReadStatusRequest,
                        errorCallback,
                        response
                    )
                }
            )
        }
    }

    /**
     * The extra info is the volume ids of the request data held by this instance.
     */
    fun reportError(error: DaniMeError) {
        val builder = FADispatcher.Companion.AlertErrorLogBuilder(
            AlertConstants.ALERT_ERROR_BOOK,
            error.errorCode
        )
        builder.setExtraInfo1(requestData.volumeIds)
        FADispatcher.getInstance().logAlertError(builder.build())
    }
}
