/*
 * Fetches one book volume's detail over HTTP and turns the callback-based client into a suspending
 * call. fetchVolumeDetail configures the client, sends a GET and suspends until handleResponse
 * resumes the continuation with a BookVolume or an exception. Every failure path builds a
 * DaniMeError, reports it to AnalyticsTracker and resumes with a BookRequestErrorException. A
 * redirect is the exception to this: fetchWithRedirect catches it and retries with the new URL.
 * requestUrl and redirectCount are per-instance state that those retries change.
 */
package unnamed

import android.text.TextUtils
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.book.request.BookVolume
import com.ixvano.android.danimeapp.book.request.BookVolumeDetailAPIRedirectError
import com.ixvano.android.danimeapp.error.BookRequestErrorException
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.http.BookHttpClient
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.json.JSONException

class BookVolumeDetailRequest(requestUrl: VolumeDetailUrl) {

    /**
     * Mutable so fetchWithRedirect can point later requests at a redirect target.
     */
    private var requestUrl: VolumeDetailUrl
    private val client = BookHttpClient(MyApplication.getInstance())
    /**
     * Counts the redirects this instance has followed. It is never reset, so the limit applies
     * across all calls on one object.
     */
    private var redirectCount = 0

    init {
        this.requestUrl = requestUrl
    }

    companion object {}

    /**
     * 実行開始
     */
    suspend fun fetchVolumeDetail(): BookVolume = suspendCoroutine { continuation ->
        val volumeDetailUrl = this.requestUrl.url
        // Client settings are applied on every call, including each redirected retry, before the
        // request is sent.
        client.run {
            addUuidToHeader()
            setTimeout(30000)
            setMethod(BookHttpClient.METHOD_GET)
        }
        Log.v("request get-volume-detail : $requestUrl")
        val responseHandler = createResponseHandler(continuation)
        // The listener runs the handler built from this continuation, which must resume it exactly
        // once to end the suspension.
        client.requestThread(volumeDetailUrl, null, null, object : BookHttpClient.OnResponseListener {
            override fun onResponse(response: BookHttpClient.Response) {
                responseHandler.invoke(response)
            }
        })
    }

    fun createResponseHandler(continuation: Continuation<BookVolume>) = { response: BookHttpClient.Response ->
        handleResponse(continuation, response)
    }

    suspend fun fetchWithRedirect(): BookVolume {
        try {
            return fetchVolumeDetail()
        } catch (redirectError: BookVolumeDetailAPIRedirectError) {
            val redirectCount = this.redirectCount
            // Counts 0, 1 and 2 allow a retry, so the initial request plus three redirects are
            // made. A fourth redirect response reaches this branch and ends with a loop error.
            if (redirectCount >= 3) {
                val error = DaniMeError(
                    ErrorCategory2.ServerError,
                    ErrorCategory.BookVolumeDetailAPIRequestError,
                    ErrorReason.InvalidRedirectLoopDetected,
                    ErrorMessage(R.string.dialog_message_error_invalid_redirect_loop_detected, null)
                )
                Log.e("invalid redirect loop detected")
                AnalyticsTracker().trackError(error, null)
                throw BookRequestErrorException(error)
            }
            this.redirectCount = redirectCount + 1
            Log.v("redirect to url: " + redirectError.redirectURL + ": redirectCount is " + this.redirectCount)
            requestUrl = VolumeDetailUrl(redirectError.redirectURL)
            // The recursive call re-enters the try, so a redirect from the new URL is caught again
            // and counted.
            return fetchWithRedirect()
        }
    }

    private fun handleResponse(
        continuation: Continuation<BookVolume>,
        res: BookHttpClient.Response
    ) {
        try {
            // Checks run in order: status first, then empty body, then parsing. Each branch
            // resumes the continuation and returns so it is not resumed twice.
            if (!res.isSuccessStatusCode()) {
                Log.e("response : status code != 200 -> ${res.getStatusCode()}")
                handleHttpError(res, continuation)
                return
            }
            val responseData = res.getBodyText()
            if (TextUtils.isEmpty(responseData)) {
                Log.e("response empty ")
                emitEmptyDataError(continuation)
                return
            }
            parseResponseBody(responseData!!, continuation)
        } catch (e: JSONException) {
            Log.e("response data cant serialize json : $e")
            handleInvalidJson(continuation)
        } catch (e: Exception) {
            Log.e("response data InvalidJson : $e")
            handleInvalidJson(continuation)
        }
    }

    fun emitEmptyDataError(continuation: Continuation<BookVolume>) {
        val emptyDataError = DaniMeError(
            ErrorCategory2.ServerError,
            ErrorCategory.BookVolumeDetailAPIRequestError,
            ErrorReason.EmptyData,
            ErrorMessage(R.string.dialog_message_error_empty_data, null)
        )
        AnalyticsTracker().trackError(emptyDataError, null)
        continuation.resumeWithException(BookRequestErrorException(emptyDataError))
    }

    fun handleHttpError(res: BookHttpClient.Response, continuation: Continuation<BookVolume>) {
        val bookRequestError: DaniMeError
        // An error body means the server answered. The category comes from the status code, which
        // also fills the reason slot, and the message text comes from the parsed body. Without an
        // error body, the failure is treated as no signal on the device.
        bookRequestError = if (res.getErrorBody() != null) {
            DaniMeError(
                ErrorCategory2.fromStatusCode(res.getStatusCode()),
                ErrorCategory.BookVolumeDetailAPIRequestError,
                res.getStatusCode(),
                ErrorMessage(
                    R.string.dialog_message_error_failure_has_occurred,
                    ErrorBodyMessageParser(res.getErrorBodyText()).errorMessage
                )
            )
        } else {
            DaniMeError(
                ErrorCategory2.ErrorCausedByDevice,
                ErrorCategory.BookVolumeDetailAPIRequestError,
                ErrorReason.NoSignal,
                ErrorMessage(R.string.dialog_message_error_no_signal, null)
            )
        }
        AnalyticsTracker().trackError(bookRequestError, null)
        continuation.resumeWithException(BookRequestErrorException(bookRequestError))
    }

    fun handleInvalidJson(continuation: Continuation<BookVolume>) {
        val invalidJsonError = DaniMeError(
            ErrorCategory2.ServerError,
            ErrorCategory.BookVolumeDetailAPIRequestError,
            ErrorReason.InvalidJson,
            ErrorMessage(R.string.dialog_message_error_invalid_json, null)
        )
        AnalyticsTracker().trackError(invalidJsonError, null)
        continuation.resumeWithException(BookRequestErrorException(invalidJsonError))
    }

    fun parseResponseBody(responseData: String, continuation: Continuation<BookVolume>) {
        val json = JSONObjectEx(responseData)
        try {
            // BookVolume(json) is evaluated before resume. If building it throws, the continuation
            // has not yet been resumed, and the catch below may still resume it.
            continuation.resume(BookVolume(json))
        } catch (e: Exception) {
            val redirectUrl: String = JsonFieldReader(json).getString("redirect_url_for_application")
            // A body that is not a volume is read as a redirect only when
            // redirect_url_for_application is non-empty; otherwise it is treated as invalid JSON.
            if (redirectUrl.length == 0) {
                val invalidJsonError = DaniMeError(
                    ErrorCategory2.ServerError,
                    ErrorCategory.BookVolumeDetailAPIRequestError,
                    ErrorReason.InvalidJson,
                    ErrorMessage(R.string.dialog_message_error_invalid_json, null)
                )
                AnalyticsTracker().trackError(invalidJsonError, null)
                continuation.resumeWithException(BookRequestErrorException(invalidJsonError))
                return
            }
            // This is neither wrapped in BookRequestErrorException nor tracked, because
            // fetchWithRedirect catches this type and retries.
            continuation.resumeWithException(BookVolumeDetailAPIRedirectError(redirectUrl))
        }
    }
}
