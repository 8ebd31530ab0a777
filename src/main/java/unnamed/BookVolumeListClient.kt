/*
 * Fetches a page of library volumes over HTTP and turns the reply into either a VolumeListResult
 * or a DaniMeError. requestVolumeList builds the URL from an access point plus a query string,
 * sets up a BookHttpClient and hands the response to handleListResponse. handleListResponse checks
 * the status, then the body, then the JSON, in that order. parseVolumeList pulls out the entries,
 * counts and API version, and returns null when a required key is missing. Each failure path calls
 * reportError to log an alert before it invokes the error callback.
 */
package unnamed

import android.text.TextUtils
import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.StoreException
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.BookHttpClient
import com.ixvano.android.danimeapp.util.JSONObjectEx
import org.json.JSONException

class BookVolumeListClient {

    companion object{
        /**
         * Takes the client as a parameter and uses it only to parse the body and to report errors.
         */
        @JvmStatic
        fun handleListResponse(
            client: BookVolumeListClient,
            errorCallback: (DaniMeError) -> Unit,
            successCallback: (VolumeListResult) -> Unit,
            response: BookHttpClient.Response
        ) {
            try {
                // Only an OK response has its body read; any other status goes to the else branch
                // below.
                if (response.isOK()) {
                    val responseStr = response.getBodyText()
                    when {
                        // An OK reply whose body is null or empty is reported as EmptyData and
                        // never reaches the JSON parser.
                        TextUtils.isEmpty(responseStr) -> {
                            val error = DaniMeError(
                                ErrorCategory2.ServerError,
                                ErrorCategory.BookVolumeListLibraryAllError,
                                ErrorReason.EmptyData,
                                R.string.dialog_message_error_empty_data
                            )
                            client.reportError(error)
                            errorCallback.invoke(error)
                        }
                        else -> {
                            val result = client.parseVolumeList(JSONObjectEx(responseStr))
                            // Null means the volumes array or total_count was missing, and that is
                            // reported as a missing-parameter error.
                            if(result == null) {
                                val error = DaniMeError(
                                    ErrorCategory2.ServerError,
                                    ErrorCategory.BookVolumeListLibraryAllError,
                                    ErrorReason.EmptyJsonParameter,
                                    R.string.dialog_message_error_empty_json_parameter
                                )
                                client.reportError(error)
                                errorCallback.invoke(error)
                            } else {
                                successCallback.invoke(result)
                            }
                        }
                    }
                } else {
                    // If there is an error body, the status code and body text choose the category
                    // and message. If there is none, the failure is treated as a device-side loss
                    // of signal.
                    val error = when {
                        response.getErrorBody() != null -> DaniMeError.create(
                            ErrorCategory2.create(response.getStatusCode()),
                            ErrorCategory.BookVolumeListLibraryAllError,
                            response.getStatusCode(),
                            response.getErrorBodyText()
                        )
                        else -> DaniMeError(
                            ErrorCategory2.ErrorCausedByDevice,
                            ErrorCategory.BookVolumeListLibraryAllError,
                            ErrorReason.NoSignal,
                            R.string.dialog_message_error_no_signal
                        )
                    }
                    client.reportError(error)
                    errorCallback.invoke(error)
                }
            } catch (se: StoreException) {
                // All three catch clauses build the same InvalidJson error.
                val swingError = DaniMeError(
                    ErrorCategory2.ServerError,
                    ErrorCategory.BookVolumeListLibraryAllError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )

                client.reportError(swingError)
                errorCallback.invoke(swingError)
            } catch (je: JSONException) {
                val swingError = DaniMeError(
                    ErrorCategory2.ServerError,
                    ErrorCategory.BookVolumeListLibraryAllError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )

                client.reportError(swingError)
                errorCallback.invoke(swingError)
            } catch (re: Exception) {
                // This clause also catches anything thrown by the callbacks invoked inside the
                // try. A success callback that throws therefore ends in an InvalidJson report and
                // an errorCallback call.
                val swingError = DaniMeError(
                    ErrorCategory2.ServerError,
                    ErrorCategory.BookVolumeListLibraryAllError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )

                client.reportError(swingError)
                errorCallback.invoke(swingError)
            }
        }
    }

    @Throws(JSONException::class)
    fun parseVolumeList(json: JSONObjectEx): VolumeListResult? {
        // A missing or non-array volumes value returns null, so the caller reports
        // EmptyJsonParameter.
        val volumes = json.optJSONArray("volumes") ?: return null
        val totalCount = json.optIntEx("total_count") ?: return null
        // selectCount counts raw array elements, so it can exceed bookEntries.size. For example,
        // five volumes with one rejected by VolumeJsonParser give selectCount 5 and four entries.
        val selectCount = volumes.length()
        val bookEntries: MutableList<BookEntry> = mutableListOf()
        // getJSONObject throws JSONException for an element that is not an object. That aborts the
        // whole list, which handleListResponse reports as InvalidJson.
        for (i in 0 until volumes.length()) {
            val volume = volumes.getJSONObject(i)
            val bookEntry = VolumeJsonParser(volume).parse()
            if (bookEntry != null) {
                bookEntries.add(bookEntry)
            }
        }
        val apiVersion = json.optIntEx("api_version") // nullable可
        return VolumeListResult(bookEntries, totalCount, selectCount, apiVersion)
    }

    /**
     * Turns the typed request into a query string and delegates to the overload below.
     */
    fun requestVolumeList(
        requestData: VolumeListRequest2,
        successCallback: (VolumeListResult) -> Unit,
        errorCallback: (DaniMeError) -> Unit
    ) = requestVolumeList(requestData.toQueryString(), successCallback, errorCallback)

    fun requestVolumeList(
        query: String,
        successCallback: (VolumeListResult) -> Unit,
        errorCallback: (DaniMeError) -> Unit
    ) {

        val url = AccessPoint.getUrl(R.id.url_volume_list_library_all)
        // Without a configured endpoint no request is made, and the error follows the same
        // report-then-callback path as response failures.
        if (url == null) {
            val invalidUrlError = DaniMeError(
                ErrorCategory2.AppInternalError,
                ErrorCategory.BookVolumeListLibraryAllError,
                ErrorReason.InvalidUrl,
                R.string.dialog_message_error_invalid_url
            )

            reportError(invalidUrlError)
            errorCallback.invoke(invalidUrlError)

            return
        }

        // The query is appended after '?' exactly as given, so it must already be encoded.
        val requestUrl = "$url?$query"
        val instance = MyApplication.getInstance()
        val bookHttpClient = BookHttpClient(instance)

        // The client is set up as a GET with a UUID header before the request starts. The response
        // is handed to handleListResponse with this instance as the client.
        bookHttpClient.addUuidToHeader()
        bookHttpClient.setTimeout(30000)
        bookHttpClient.setMethod(BookHttpClient.METHOD_GET)
        bookHttpClient.requestThread(
            requestUrl,
            null,
            null,
            { response: BookHttpClient.Response ->
                handleListResponse(
                    this,
                    errorCallback,
                    successCallback,
                    response
                )
            }
        )
    }

    /**
     * Logs the error code under the book alert scene. Because callers run it before the error
     * callback, the log is written even if that callback throws.
     */
    fun reportError(error: DaniMeError) {
        val alertErrorLogBuilder = FADispatcher.Companion.AlertErrorLogBuilder(
            AlertConstants.ALERT_ERROR_BOOK, // 何をしようとしていた か（scene）
            error.errorCode                  // 何が起きたか（code）
        )
        FADispatcher.getInstance().logAlertError(alertErrorLogBuilder.build())
    }
}
