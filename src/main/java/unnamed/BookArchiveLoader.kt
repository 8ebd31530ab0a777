/*
 * Sends a PUT archive request for a book and reports the result through a success, cancel or error
 * callback. fetchArchive resolves the URL, appends the request's query string, configures the
 * client and hands control to a response lambda that runs when requestThread delivers a response.
 * cancel() sets a flag that this lambda checks first, and it also cancels the client. Each error
 * path builds a DaniMeError, logs it through reportError with the request's extra info, and then
 * calls errorCallback.
 */
package unnamed

import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.StoreException
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.BookHttpClient
import org.json.JSONException

class BookArchiveLoader {
    /**
     * There is one client per loader, and fetchArchive sets its header, timeout and method before
     * each request, so those settings live on this instance.
     */
    private val client = BookHttpClient(MyApplication.getInstance())
    /**
     * Nothing here resets this flag, so after cancel() any later response on this instance goes to
     * cancelCallback.
     */
    private var cancelled = false

    fun cancel() {
        cancelled = true
        client.cancel()
    }

    /**
     * アーカイブリクエストを送信し、結果を成功・キャンセル・エラーの各コールバックで通知する。
     */
    fun fetchArchive(
        requestData: ArchiveRequestBody,
        successCallback: () -> Unit,
        cancelCallback: () -> Unit,
        errorCallback: (DaniMeError) -> Unit,
    ) {
        // A null URL ends the call before any network work, and only errorCallback fires.
        val url = AccessPoint.getUrl(R.id.url_volume_archive) ?: run {
            val error = DaniMeError(
                ErrorCategory2.AppInternalError,
                ErrorCategory.BookArchivesError,
                ErrorReason.InvalidUrl,
                R.string.dialog_message_error_invalid_url,
            )
            reportError(error, requestData.extraInfo())
            errorCallback(error)
            return
        }
        // リクエストパラメータをURLに付与
        val accessUrl = "$url?${requestData.queryString()}"

        client.addUuidToHeader()
        client.setTimeout(30000)
        client.setMethod(BookHttpClient.METHOD_PUT)
        client.requestThread(
            accessUrl,
            null,
            null,
            { response: BookHttpClient.Response ->
                try {
                    // This is checked before the status, so a cancelled load reports cancel even
                    // when the response itself succeeded.
                    if (cancelled) {
                        cancelCallback()
                        return@requestThread
                    }
                    if (response.isSuccessStatusCode) {
                        successCallback()
                    } else {
                        // A failed status with an error body takes its category from the status
                        // code, while a failure with no body is treated as a device-side no-signal
                        // error.
                        val error = if (response.errorBody != null) {
                            DaniMeError.create(
                                ErrorCategory2.fromStatusCode(response.statusCode),
                                ErrorCategory.BookArchivesError,
                                response.statusCode,
                                response.errorBodyText,
                            )
                        } else {
                            DaniMeError(
                                ErrorCategory2.ErrorCausedByDevice,
                                ErrorCategory.BookArchivesError,
                                ErrorReason.NoSignal,
                                R.string.dialog_message_error_no_signal,
                            )
                        }
                        reportError(error, requestData.extraInfo())
                        errorCallback(error)
                    }
                } catch (e: StoreException) {
                    val error = DaniMeError(
                        ErrorCategory2.ServerError,
                        ErrorCategory.BookArchivesError,
                        ErrorReason.InvalidJson,
                        R.string.dialog_message_error_invalid_json,
                    )
                    reportError(error, requestData.extraInfo())
                    errorCallback(error)
                } catch (e: JSONException) {
                    val error = DaniMeError(
                        ErrorCategory2.ServerError,
                        ErrorCategory.BookArchivesError,
                        ErrorReason.InvalidJson,
                        R.string.dialog_message_error_invalid_json,
                    )
                    reportError(error, requestData.extraInfo())
                    errorCallback(error)
                } catch (e: Exception) {
                    val error = DaniMeError(
                        ErrorCategory2.ServerError,
                        ErrorCategory.BookArchivesError,
                        ErrorReason.InvalidJson,
                        R.string.dialog_message_error_invalid_json,
                    )
                    reportError(error, requestData.extraInfo())
                    errorCallback(error)
                }
            },
        )
    }

    /**
     * Logs the error code under the book alert event, with the request's extra info as the first
     * extra field.
     */
    private fun reportError(error: DaniMeError, extraInfo: String) {
        val builder = FADispatcher.Companion.AlertErrorLogBuilder(
            AlertConstants.ALERT_ERROR_BOOK,
            error.errorCode,
        )
        builder.setExtraInfo1(extraInfo)
        FADispatcher.getInstance().logAlertError(builder.build())
    }
}
