/*
 * Requests a title list from a URL on the HTTP client's request thread and reports back through
 * the cancel, success or error callback. A successful response body is parsed as JSON, and its
 * titles array is turned into items by BookTitleListItemParser. Empty bodies, missing arrays,
 * failed status codes and parse exceptions each become a DaniMeError. Every error is first logged
 * to analytics by showError and then passed to errorCallback. cancel may be called while a request
 * is pending, but the flag it sets is only read when the response arrives.
 */
package unnamed

import android.text.TextUtils

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.StoreException
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.BookHttpClient
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx

import org.json.JSONException

class BookTitleListFetcher {
    private val client = BookHttpClient(MyApplication.getInstance())

    /**
     * Once true it is never reset, so every later response seen by this instance goes to
     * cancelCallback.
     */
    var cancelled = false

    /**
     * The flag is set before the client is cancelled, so a response that still comes back is
     * routed to cancelCallback.
     */
    fun cancel() {
        cancelled = true
        client.cancel()
    }

    fun fetchTitles(
        requestUrl: UrlHolder2,
        successCallback: (BookTitleListManualApiResponseData) -> Unit,
        cancelCallback: () -> Unit,
        errorCallback: (error: DaniMeError) -> Unit,
    ) {
        requestUrl.getUrl().toString().let {
            client.addUuidToHeader()
            // 30000 ms, that is 30 seconds.
            client.setTimeout(30000)
            client.setMethod(BookHttpClient.METHOD_GET)
            Log.i(it)
            client.requestThread(
                it,
                null,
                null,
                { response ->
                    try {
                        // Cancellation wins over any status: a cancelled request that gets a 500
                        // response still calls cancelCallback, not errorCallback.
                        if (cancelled) {
                            cancelCallback()
                            return@requestThread
                        }

                        if (response.isSuccessStatusCode) {
                            // A null or empty body counts as EmptyData, since TextUtils.isEmpty is
                            // true for both.
                            response.bodyText.let { responseData ->
                                if (TextUtils.isEmpty(responseData)) {
                                    val daniMeError =
                                        DaniMeError(
                                            ErrorCategory2.ServerError,
                                            ErrorCategory.BookTitleListManualAPIRequestError,
                                            ErrorReason.EmptyData,
                                            R.string.dialog_message_error_empty_data)
                                    showError(daniMeError)
                                    errorCallback(daniMeError)
                                } else {
                                    val httpResponse = JSONObjectEx(responseData)
                                    val results = parseTitles(httpResponse)

                                    // A body with no titles array gives null from parseTitles and
                                    // becomes EmptyJsonParameter, while an empty array still
                                    // reaches successCallback with no items.
                                    results?.let {
                                        successCallback(it)
                                    } ?: run {
                                        val daniMeError =
                                            DaniMeError(
                                                ErrorCategory2.ServerError,
                                                ErrorCategory.BookTitleListManualAPIRequestError,
                                                ErrorReason.EmptyJsonParameter,
                                                R.string.dialog_message_error_empty_json_parameter)
                                        showError(daniMeError)
                                        errorCallback(daniMeError)
                                    }
                                }
                            }
                        } else {
                            // With an error body, the category comes from the status code, and
                            // DaniMeError.create also gets the code and the body text. With no
                            // error body, the failure is put down to the device having no signal.
                            val daniMeError: DaniMeError =
                                if (response.errorBody != null) {
                                    val errorCategory2 = ErrorCategory2.fromStatusCode(response.statusCode)
                                    DaniMeError.create(
                                        errorCategory2,
                                        ErrorCategory.BookTitleListManualAPIRequestError,
                                        response.statusCode,
                                        response.errorBodyText)
                                } else {
                                    DaniMeError(
                                        ErrorCategory2.ErrorCausedByDevice,
                                        ErrorCategory.BookTitleListManualAPIRequestError,
                                        ErrorReason.NoSignal,
                                        R.string.dialog_message_error_no_signal)
                                }

                            showError(daniMeError)
                            errorCallback(daniMeError)
                        }
                    } catch (e: StoreException) {
                        val daniMeError =
                            DaniMeError(
                                ErrorCategory2.ServerError,
                                ErrorCategory.BookTitleListManualAPIRequestError,
                                ErrorReason.InvalidJson,
                                R.string.dialog_message_error_invalid_json)
                        showError(daniMeError)
                        errorCallback(daniMeError)
                    } catch (e: JSONException) {
                        val daniMeError =
                            DaniMeError(
                                ErrorCategory2.ServerError,
                                ErrorCategory.BookTitleListManualAPIRequestError,
                                ErrorReason.InvalidJson,
                                R.string.dialog_message_error_invalid_json)
                        showError(daniMeError)
                        errorCallback(daniMeError)
                    }
                    // 想定外の例外も JSON 不正として扱う
                    catch (e: Exception) {
                        val daniMeError =
                            DaniMeError(
                                ErrorCategory2.ServerError,
                                ErrorCategory.BookTitleListManualAPIRequestError,
                                ErrorReason.InvalidJson,
                                R.string.dialog_message_error_invalid_json)
                        showError(daniMeError)
                        errorCallback(daniMeError)
                    }
                })
        }
    }

    /**
     * Returns null only when the titles key does not hold an array. Entries the item parser
     * rejects are dropped, so three entries with one rejected give two items. A non-object entry
     * makes getJSONObject throw JSONException, which fetchTitles reports as InvalidJson.
     */
    private fun parseTitles(json: JSONObjectEx): BookTitleListManualApiResponseData? {
        val titlesJson = json.optJSONArray("titles") ?: return null

        val titles = mutableListOf<BookTitleListItem>()

        val num = titlesJson.length()

        for (i in 0 until num) {
            val titleJSON = titlesJson.getJSONObject(i)
            val title = BookTitleListItemParser(titleJSON).parse()
            title?.let { titles.add(it) }
        }
        return BookTitleListManualApiResponseData(titles)
    }

    private fun showError(error: DaniMeError) {
        // Records an analytics alert tagged with the book alert constant and the error's code.
        val builder = FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BOOK, error.errorCode)
        FADispatcher.getInstance().logAlertError(builder.build())
    }
}
