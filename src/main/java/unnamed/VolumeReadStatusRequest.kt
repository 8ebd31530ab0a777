/*
 * Sends a PUT that marks volumes' read status and reports the outcome through one of two
 * callbacks. The URL comes from AccessPoint and the query from VolumeRequestBuilder.buildRequest.
 * Every failure is first logged as a book alert tagged with volumeIds, then passed to
 * errorCallback.
 */
package unnamed

import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.BookHttpClient

class VolumeReadStatusRequest(private val requestData: VolumeRequestBuilder) {

    fun requestVolumeReadStatus(successCallback: () -> Unit, errorCallback: (DaniMeError) -> Unit) {
        val baseUrl = AccessPoint.getUrl(R.id.url_volume_read_status)
        // With no configured URL, nothing is sent: the error is reported and returned through
        // errorCallback at once.
        if (baseUrl == null) {
            val error = DaniMeError(
                ErrorCategory2.AppInternalError,
                ErrorCategory.BookPutVolumeReadStatusError,
                ErrorReason.InvalidUrl,
                R.string.dialog_message_error_invalid_url
            )
            reportError(error)
            errorCallback.invoke(error)
            return
        }

        val query = requestData.buildRequest()
        // The payload travels only in the query string, since the body argument below is null.
        val fullUrl = "$baseUrl?$query"

        val client = BookHttpClient(MyApplication.getInstance())
        client.addUuidToHeader()
        client.setTimeout(30000)
        client.setMethod(BookHttpClient.METHOD_PUT)

        client.requestThread(
            fullUrl,
            null,
            null,
            { response -> onVolumeReadStatusResponse(successCallback, errorCallback, response) }
        )
    }

    private fun onVolumeReadStatusResponse(
        successCallback: () -> Unit,
        errorCallback: (DaniMeError) -> Unit,
        response: BookHttpClient.Response
    ) {
        // Success here is tested with isOK, and no exception is caught, so anything thrown while
        // reading the response reaches whoever invokes this callback.
        if (response.isOK()) {
            successCallback.invoke()
        } else {
            val errorBody = response.getErrorBody()
            // An error body gives an error built from the status code and body text. A missing
            // body is treated as a device-side no-signal error.
            val currentError = if (errorBody != null) {
                DaniMeError.create(
                    ErrorCategory2.fromStatusCode(response.getStatusCode()),
                    ErrorCategory.BookPutVolumeReadStatusError,
                    response.getStatusCode(),
                    response.getErrorBodyText()
                )
            } else {
                DaniMeError(
                    ErrorCategory2.ErrorCausedByDevice,
                    ErrorCategory.BookPutVolumeReadStatusError,
                    ErrorReason.NoSignal,
                    R.string.dialog_message_error_no_signal
                )
            }

            reportError(currentError)
            errorCallback.invoke(currentError)
        }
    }

    /**
     * The alert uses the error's code, with the request's volumeIds as extra info.
     */
    fun reportError(error: DaniMeError) {
        val alertErrorLog =
            FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BOOK, error.errorCode)
        alertErrorLog.setExtraInfo1(requestData.volumeIds)
        FADispatcher.getInstance().logAlertError(alertErrorLog.build())
    }

    companion object
}
