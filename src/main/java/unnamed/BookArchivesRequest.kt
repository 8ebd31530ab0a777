/*
 * Sends a PUT to the archive URL with the request's query string and routes the reply to exactly
 * one of three callbacks: success, cancel or error. sendRequest resolves the URL, sets up the
 * client and hands each response to the companion handleResponse, which gets this instance passed
 * in explicitly. cancelRequest sets a flag that handleResponse checks before anything else. Every
 * error path calls reportError with the joined title ids before errorCallback.
 */
package unnamed

import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.StoreException
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.BookHttpClient
import org.json.JSONException

class BookArchivesRequest {
    /**
     * Created once per instance, so cancelRequest cancels the same client that sendRequest set up.
     */
    private val client = BookHttpClient(MyApplication.getInstance())
    /**
     * Set by cancelRequest and read by handleResponse; nothing resets it, so once set, every later
     * response on this instance goes to cancelCallback.
     */
    private var cancelled = false

    companion object {
        private fun handleResponse(
            request: BookArchivesRequest,
            cancelCallback: () -> Unit,
            successCallback: () -> Unit,
            requestData: BookTitleRequest,
            errorCallback: (DaniMeError) -> Unit,
            response: BookHttpClient.Response
        ) {
            try {
                // Cancellation wins over the status code: a successful reply that arrives after
                // cancelRequest still goes only to cancelCallback.
                if (!request.cancelled) {
                    if (response.isSuccessStatusCode()) {
                        successCallback()
                    } else {
                        // A missing error body is treated as a device-side no-signal error; with a
                        // body, the category comes from the status code and the message is parsed
                        // from the body text.
                        val error = when (response.getErrorBody()) {
                            null -> {
                                DaniMeError(
                                    ErrorCategory2.ErrorCausedByDevice,
                                    ErrorCategory.BookArchivesError,
                                    ErrorReason.NoSignal,
                                    ErrorMessage(R.string.dialog_message_error_no_signal, null)
                                )
                            }
                            else -> {
                                DaniMeError(
                                    ErrorCategory2.fromStatusCode(
                                        response.getStatusCode()
                                    ),
                                    ErrorCategory.BookArchivesError,
                                    response.getStatusCode(),
                                    ErrorMessage(
                                        R.string.dialog_message_error_failure_has_occurred,
                                        ErrorBodyMessageParser(
                                            response.getErrorBodyText()
                                        ).errorMessage
                                    )
                                )
                            }
                        }
                        // The failure is logged before errorCallback runs, so the log entry exists
                        // even if the callback throws.
                        request.reportError(error, requestData.joinedTitleIds)
                        errorCallback(error)
                    }
                } else {
                    cancelCallback()
                }
            } catch (e: StoreException) {
                val error = DaniMeError(
                    ErrorCategory2.ServerError,
                    ErrorCategory.BookArchivesError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                request.reportError(error, requestData.joinedTitleIds)
                errorCallback(error)
            } catch (e: JSONException) {
                val error = DaniMeError(
                    ErrorCategory2.ServerError,
                    ErrorCategory.BookArchivesError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                request.reportError(error, requestData.joinedTitleIds)
                errorCallback(error)
            } catch (e: Exception) {
                val error = DaniMeError(
                    ErrorCategory2.ServerError,
                    ErrorCategory.BookArchivesError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                request.reportError(error, requestData.joinedTitleIds)
                errorCallback(error)
            }
        }
    }

    /**
     * The flag is set before the client is cancelled, so a response that is delivered anyway is
     * routed to cancelCallback.
     */
    fun cancelRequest() {
        cancelled = true
        client.cancel()
    }

    fun sendRequest(
        requestData: BookTitleRequest,
        successCallback: () -> Unit,
        cancelCallback: () -> Unit,
        errorCallback: (DaniMeError) -> Unit
    ) {
        val url = AccessPoint.getUrl(
            R.id.url_title_list_archive
        )
        // Without a URL no request is sent; the error is reported and errorCallback runs
        // synchronously on the caller's thread.
        if (url == null) {
            val error = DaniMeError(
                ErrorCategory2.AppInternalError,
                ErrorCategory.BookArchivesError,
                ErrorReason.InvalidUrl,
                R.string.dialog_message_error_invalid_url
            )
            reportError(error, requestData.joinedTitleIds)
            errorCallback(error)
        } else {
            client.apply {
                addUuidToHeader()
                setTimeout(30000)
                setMethod(BookHttpClient.METHOD_PUT)
                // The title request's query string is appended after "?", and the response goes to
                // handleResponse together with this instance so the cancel flag can be read.
                requestThread(
                    "$url?${requestData.buildRequest()}",
                    null,
                    null,
                    { response ->
                        handleResponse(
                            this@BookArchivesRequest,
                            cancelCallback,
                            successCallback,
                            requestData,
                            errorCallback,
                            response
                        )
                    }
                )
            }
        }
    }

    /**
     * Logs the error code under the book alert type, with the joined title ids as extra info.
     */
    fun reportError(error: DaniMeError, joinedTitleIds: String) {
        val builder = FADispatcher.Companion.AlertErrorLogBuilder(
            AlertConstants.ALERT_ERROR_BOOK,
            error.errorCode
        )
        builder.setExtraInfo1(
            joinedTitleIds
        )
        FADispatcher.getInstance().logAlertError(builder.build())
    }
}
