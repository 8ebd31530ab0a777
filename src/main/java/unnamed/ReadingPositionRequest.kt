/*
 * Sends a PUT with reading-position data for volumes and reports the outcome through one of two
 * callbacks. The endpoint URL comes from AccessPoint, the query string from
 * ReadingHistoryRequest.buildRequest, and the response is handled in onReadingPositionResponse.
 * Every failure is first logged as a book alert, tagged with the request's volumeIds, and only
 * then passed to errorCallback. Any exception while reading the response becomes the same
 * invalid-JSON server error.
 */
package unnamed

import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.StoreException
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.BookHttpClient
import org.json.JSONException

class ReadingPositionRequest(private val requestData: ReadingHistoryRequest) {

    fun requestReadingPosition(successCallback: () -> Unit, errorCallback: (DaniMeError) -> Unit) {
        val baseUrl = AccessPoint.getUrl(R.id.url_volume_viewer_latest_viewer_position)
        // With no configured URL, no request is sent: the error is reported and returned through
        // errorCallback right away.
        if (baseUrl == null) {
            val error = DaniMeError(
                ErrorCategory2.AppInternalError,
                ErrorCategory.BookReadingPositionError,
                ErrorReason.InvalidUrl,
                R.string.dialog_message_error_invalid_url
            )
            reportError(error)
            errorCallback.invoke(error)
            return
        }

        val query = requestData.buildRequest()
        // The whole payload goes in the query string; the request body passed below is null.
        val fullUrl = "$baseUrl?$query"

        val client = BookHttpClient(MyApplication.getInstance())
        client.addUuidToHeader()
        client.setTimeout(30000)
        client.setMethod(BookHttpClient.METHOD_PUT)

        // The response lambda is the only path to either callback once the request has been handed
        // to the client.
        client.requestThread(
            fullUrl,
            null,
            null,
            { response -> onReadingPositionResponse(successCallback, errorCallback, response) }
        )
    }

    private fun onReadingPositionResponse(
        successCallback: () -> Unit,
        errorCallback: (DaniMeError) -> Unit,
        response: BookHttpClient.Response
    ) {
        try {
            if (response.isSuccessStatusCode()) {
                successCallback.invoke()
            } else {
                val error: DaniMeError
                // A response with an error body is mapped from its status code and body text.
                // Without one, it is treated as a device-side no-signal error.
                if (response.getErrorBody() != null) {
                    error = DaniMeError.create(
                        ErrorCategory2.fromStatusCode(response.getStatusCode()),
                        ErrorCategory.BookReadingPositionError,
                        response.getStatusCode(), response.getErrorBodyText()
                    )
                } else {
                    error = DaniMeError(
                        ErrorCategory2.ErrorCausedByDevice,
                        ErrorCategory.BookReadingPositionError,
                        ErrorReason.NoSignal,
                        R.string.dialog_message_error_no_signal
                    )
                }
                reportError(error)
                errorCallback.invoke(error)
            }
        } catch (e: StoreException) {
            val error = DaniMeError(
                ErrorCategory2.ServerError,
                ErrorCategory.BookReadingPositionError,
                ErrorReason.InvalidJson,
                R.string.dialog_message_error_invalid_json
            )
            this.reportError(error)
            errorCallback.invoke(error)
        } catch (e: JSONException) {
            val error = DaniMeError(
                ErrorCategory2.ServerError,
                ErrorCategory.BookReadingPositionError,
                ErrorReason.InvalidJson,
                R.string.dialog_message_error_invalid_json
            )
            this.reportError(error)
            errorCallback.invoke(error)
        } catch (e: Exception) {
            val error = DaniMeError(
                ErrorCategory2.ServerError,
                ErrorCategory.BookReadingPositionError,
                ErrorReason.InvalidJson,
                R.string.dialog_message_error_invalid_json
            )
            this.reportError(error)
            errorCallback.invoke(error)
        }
    }

    /**
     * Builds a book alert from the error's code and attaches the request's volumeIds as extra
     * info.
     */
    fun reportError(error: DaniMeError) {
        val alertErrorLog =
            FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BOOK, error.errorCode)
        alertErrorLog.setExtraInfo1(requestData.volumeIds)
        FADispatcher.getInstance().logAlertError(alertErrorLog.build())
    }

    companion object
}
