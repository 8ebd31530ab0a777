/*
 * Fetches a DAccountId from a URL with an HTTP GET and hands the outcome to one of two callbacks.
 * requestDAccountId rejects a null URL at once; otherwise it starts the request on BookHttpClient.
 * The response goes through onResponse, which wraps handleResponse so that any exception becomes
 * an InvalidJson error. handleResponse checks the HTTP status, an empty body and the JSON
 * resultCd, and calls parseDAccountId or parseErrorCode to read the payload. Every error path
 * first logs the error through notifyError and then calls errorCallback.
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
import org.json.JSONObject

/**
 * Holds only the ID string read from the response's data.daccount field; parseDAccountId never
 * builds one from an empty string.
 */
class DAccountId(val daccountID: String) {
    companion object {
        /**
         * A null url fails right away with InvalidUrl and makes no network call; otherwise the
         * outcome is delivered from the client's response lambda through onResponse.
         */
        fun requestDAccountId(
            url: String?,
            successCallback: (DAccountId?) -> Unit,
            errorCallback: (DaniMeError) -> Unit
        ) {
            if (url == null) {
                val error: DaniMeError = DaniMeError(
                    ErrorCategory2.AppInternalError,
                    ErrorCategory.DAccountIDError,
                    ErrorReason.InvalidUrl,
                    R.string.dialog_message_error_invalid_url
                )
                error.notifyError()
                errorCallback(error)
                return
            }
            // A new client is made for each request, so the timeout and method set here do not
            // carry over between calls.
            val httpClient: BookHttpClient = BookHttpClient(MyApplication.getInstance())
            httpClient.setTimeout(30000)
            httpClient.setMethod(BookHttpClient.METHOD_GET)
            httpClient.requestThread(
                url,
                null,
                "application/json",
                { response ->
                    DAccountId.onResponse(
                        successCallback,
                        errorCallback,
                        response
                    )
                }
            )
        }

        /**
         * Sends every parsing failure to the same InvalidJson server error. StoreException,
         * JSONException and any other Exception all map to one DaniMeError, including the
         * NullPointerException from response!! when the client delivers a null response.
         */
        private fun onResponse(
            successCallback: (DAccountId?) -> Unit,
            errorCallback: (DaniMeError) -> Unit,
            response: BookHttpClient.Response?
        ) {
            try {
                DAccountId.handleResponse(response!!, successCallback, errorCallback)
            } catch (_exception: StoreException) {
                val error: DaniMeError = DaniMeError(
                    ErrorCategory2.ServerError,
                    ErrorCategory.DAccountIDError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                error.notifyError()
                errorCallback(error)
            } catch (_exception: JSONException) {
                val error: DaniMeError = DaniMeError(
                    ErrorCategory2.ServerError,
                    ErrorCategory.DAccountIDError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                error.notifyError()
                errorCallback(error)
            } catch (_exception: Exception) {
                val error: DaniMeError = DaniMeError(
                    ErrorCategory2.ServerError,
                    ErrorCategory.DAccountIDError,
                    ErrorReason.InvalidJson,
                    R.string.dialog_message_error_invalid_json
                )
                error.notifyError()
                errorCallback(error)
            }
        }

        private fun handleResponse(
            response: BookHttpClient.Response,
            successCallback: (DAccountId?) -> Unit,
            errorCallback: (DaniMeError) -> Unit
        ) {
            // A non-OK response with an error body is classified from its status code and body
            // text; one with no error body is treated as a device-side NoSignal failure.
            if (!response.isOK) {
                val error: DaniMeError
                if (response.errorBody != null) {
                    error = DaniMeError.create(
                        ErrorCategory2.fromStatusCode(response.statusCode),
                        ErrorCategory.DAccountIDError,
                        response.statusCode,
                        response.errorBodyText
                    )
                } else {
                    error = DaniMeError(
                        ErrorCategory2.ErrorCausedByDevice,
                        ErrorCategory.DAccountIDError,
                        ErrorReason.NoSignal,
                        R.string.dialog_message_error_no_signal
                    )
                }
                error.notifyError()
                errorCallback(error)
                return
            }
            // TextUtils.isEmpty treats both null and an empty string as empty, so either one gives
            // EmptyData before any JSON is parsed.
            val body: String? = response.bodyText
            if (TextUtils.isEmpty(body)) {
                val error: DaniMeError = DaniMeError(
                    ErrorCategory2.ServerError,
                    ErrorCategory.DAccountIDError,
                    ErrorReason.EmptyData,
                    R.string.dialog_message_error_empty_data
                )
                error.notifyError()
                errorCallback(error)
                return
            }
            val json: JSONObjectEx = JSONObjectEx(body)
            val resultCd: String = JsonFieldReader(json).readString("resultCd")
            // There are three outcomes by resultCd. NORMAL needs a non-empty data.daccount and
            // passes it to successCallback. SUBNORMAL is still a success but passes null, so
            // callers must handle a null DAccountId. Any other code is an error.
            if (resultCd == ResultCode.NORMAL.value) {
                val info: DAccountId? = DAccountId.parseDAccountId(json)
                if (info == null) {
                    // 不正なレスポンスが返却された場合はエラーコード「INVALID_JSON」とする
                    Log.v("response data not json format")
                    val error: DaniMeError = DaniMeError(
                        ErrorCategory2.ServerError,
                        ErrorCategory.DAccountIDError,
                        ErrorReason.InvalidJson,
                        R.string.dialog_message_error_invalid_json
                    )
                    error.notifyError()
                    errorCallback(error)
                    return
                }
                successCallback(info)
            } else if (resultCd == ResultCode.SUBNORMAL.value) {
                Log.i("response data SUBNORMAL")
                successCallback(null)
            } else {
                // Only the presence of error.code is checked. Its value goes only to the log, and
                // every non-empty code gives the same DAccountIdGetFailed error.
                val errorCode: String? = DAccountId.parseErrorCode(json)
                if (errorCode == null || errorCode.isEmpty()) {
                    Log.e("response data has not error. code unknown")
                    val error: DaniMeError = DaniMeError(
                        ErrorCategory2.ServerError,
                        ErrorCategory.DAccountIDError,
                        ErrorReason.InvalidJson,
                        R.string.dialog_message_error_invalid_json
                    )
                    error.notifyError()
                    errorCallback(error)
                    return
                }
                Log.e("response data has error. code : " + errorCode)
                val error: DaniMeError = DaniMeError(
                    ErrorCategory2.ServerErrorCausedByApp,
                    ErrorCategory.DAccountIDError,
                    ErrorReason.DAccountIdGetFailed,
                    R.string.dialog_message_error_failure_has_occurred
                )
                error.notifyError()
                errorCallback(error)
            }
        }

        /**
         * Returns null when the data object is missing or its daccount string is empty;
         * handleResponse turns both cases into InvalidJson.
         */
        private fun parseDAccountId(json: JSONObjectEx): DAccountId? {
            val data: JSONObject = json.optJSONObject("data") ?: return null
            val dAccountId: String = JsonFieldReader(data).readString("daccount")
            if (dAccountId.isEmpty()) {
                Log.v("empty daccount")
                return null
            }
            return DAccountId(dAccountId)
        }

        /**
         * Returns null only when the error object is missing; when it is present, the result is
         * whatever readString gives for code, and the caller also rejects that when it is empty.
         */
        private fun parseErrorCode(json: JSONObjectEx): String? {
            val error: JSONObject = json.optJSONObject("error") ?: return null
            return JsonFieldReader(error).readString("code")
        }

        /**
         * This extension runs on every error before errorCallback. It sends an alert log tagged
         * ALERT_ERROR_BOOK, with the error's errorCode, to the shared FADispatcher instance.
         */
        private fun DaniMeError.notifyError() {
            val log: FADispatcher.Companion.AlertErrorLogBuilder = FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BOOK, this.errorCode)
            FADispatcher.getInstance().logAlertError(log.build())
        }
    }
}
