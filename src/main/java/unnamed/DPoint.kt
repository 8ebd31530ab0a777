/*
 * Fetches a point balance over HTTP and turns the JSON reply into a DPoint or a DaniMeError.
 * fetchPoint issues a GET and hands the response to onResponse, which runs handleResponseBody and
 * turns any exception it throws into an invalid-JSON error. handleResponseBody branches on HTTP
 * status, an empty body and resultCd, and uses fromJson, parseErrorCode and parsePoint to read the
 * fields. Each error path sends an analytics alert through reportError before it calls the error
 * callback.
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

/**
 * Immutable holder for a parsed point balance; value is the number left after commas are removed.
 */
class DPoint(val value: Int) {

    companion object {
        /**
         * Strips thousands separators before parsing, so "1,234" gives 1234, while "1.5", "12a" or
         * a number beyond Int range gives null.
         */
        fun parsePoint(value: String): Int? {
            return value.replace(",", "").toIntOrNull()
        }

        /**
         * A null url fails at once with InvalidUrl and no network call is made. Otherwise a GET
         * asking for JSON, with a 30000 ms timeout, goes through requestThread, and its response
         * callback feeds onResponse.
         */
        fun fetchPoint(url: String?, successCallback: (DPoint?) -> Unit, errorCallback: (DaniMeError) -> Unit) {
            if (url == null) {
                val err = DaniMeError(ErrorType.AppInternalError, ErrorCategory.DPointError, ErrorReason.InvalidUrl, R.string.dialog_message_error_invalid_url)
                reportError(err)
                errorCallback(err)
                return
            }
            val context = MyApplication.getInstance()
            val client = BookHttpClient(context)
            client.setTimeout(30000)
            client.setMethod(BookHttpClient.METHOD_GET)
            client.requestThread(url, null, "application/json", { res -> onResponse(successCallback, errorCallback, res) })
        }

        fun onResponse(onSuccess: (DPoint?) -> Unit, onError: (DaniMeError) -> Unit, res: BookHttpClient.Response) {
            // All three catches produce the same InvalidJson error, so any exception thrown while
            // handling the body is reported as malformed JSON. onSuccess is called only after
            // the body has been handled, outside these catches.
            var delivered = false
            // A SUBNORMAL reply delivers a null point, so delivered, not result, decides whether
            // onSuccess runs.
            var result: DPoint? = null
            try {
                handleResponseBody(res, { p -> result = p; delivered = true }, onError)
            } catch (e: StoreException) {
                val err = DaniMeError(ErrorType.ServerError, ErrorCategory.DPointError, ErrorReason.InvalidJson, R.string.dialog_message_error_invalid_json)
                reportError(err)
                onError(err)
            } catch (e: JSONException) {
                val err = DaniMeError(ErrorType.ServerError, ErrorCategory.DPointError, ErrorReason.InvalidJson, R.string.dialog_message_error_invalid_json)
                reportError(err)
                onError(err)
            } catch (e: Exception) {
                val err = DaniMeError(ErrorType.ServerError, ErrorCategory.DPointError, ErrorReason.InvalidJson, R.string.dialog_message_error_invalid_json)
                reportError(err)
                onError(err)
                return
            }
            if (delivered) {
                onSuccess(result)
            }
        }

        fun handleResponseBody(res: BookHttpClient.Response, onSuccess: (DPoint?) -> Unit, onError: (DaniMeError) -> Unit) {
            // With a non-OK status, an error body produces an error built from the status code and
            // body text. A missing error body is treated as a device-side no-signal failure.
            if (!res.isOK) {
                val err: DaniMeError
                if (res.errorBody != null) {
                    err = DaniMeError.create(ErrorType.fromStatusCode(res.statusCode), ErrorCategory.DPointError, res.statusCode, res.errorBodyText)
                } else {
                    err = DaniMeError(ErrorType.ErrorCausedByDevice, ErrorCategory.DPointError, ErrorReason.NoSignal, R.string.dialog_message_error_no_signal)
                }
                reportError(err)
                onError(err)
                return
            }

            val body = res.bodyText
            if (TextUtils.isEmpty(body)) {
                val err = DaniMeError(ErrorType.ServerError, ErrorCategory.DPointError, ErrorReason.EmptyData, R.string.dialog_message_error_empty_data)
                reportError(err)
                onError(err)
                return
            }
            // Nothing here catches exceptions from parsing or field reads, so they reach the
            // catches in onResponse.
            val json = JSONObjectEx(body)
            val code = JsonFieldReader(json).getString("resultCd")
            // There are three outcomes on resultCd. NORMAL needs a usable data.dpoint, SUBNORMAL
            // succeeds with a null point, and any other code is an error.
            if (code == ResultCode.NORMAL.code) {
                val dPoint = fromJson(json)
                if (dPoint == null) {
                    Log.v("response data not json format")
                    val err = DaniMeError(ErrorType.ServerError, ErrorCategory.DPointError, ErrorReason.InvalidJson, R.string.dialog_message_error_invalid_json)
                    reportError(err)
                    onError(err)
                    return
                }
                onSuccess(dPoint)
            } else if (code == ResultCode.SUBNORMAL.code) {
                Log.i("response data SUBNORMAL")
                onSuccess(null)
            } else {
                val errorCode = parseErrorCode(json)
                // An error code that is missing or empty counts as invalid JSON. A present code
                // becomes DPointGetFailed, and the code itself is only logged, not stored in the
                // error.
                if (errorCode == null || errorCode.isEmpty()) {
                    Log.e("response data has not error. code unknown")
                    val err = DaniMeError(ErrorType.ServerError, ErrorCategory.DPointError, ErrorReason.InvalidJson, R.string.dialog_message_error_invalid_json)
                    reportError(err)
                    onError(err)
                    return
                }
                Log.e("response data has error. code : $errorCode")
                val err = DaniMeError(ErrorType.ServerErrorCausedByApp, ErrorCategory.DPointError, ErrorReason.DPointGetFailed, R.string.dialog_message_error_failure_has_occurred)
                reportError(err)
                onError(err)
            }
        }

        /**
         * Reads data.dpoint. A missing data object, an empty field or an unparsable number all
         * return null, which the NORMAL branch reports as invalid JSON. Example:
         * {"data":{"dpoint":"2,500"}} gives DPoint(2500).
         */
        fun fromJson(json: JSONObjectEx): DPoint? {
            val data = json.optJSONObject("data") ?: return null
            val reader = JsonFieldReader(data)

            val value = reader.getString("dpoint")
            if (value.isEmpty()) {
                Log.v("empty point")
                return null
            }

            val point = parsePoint(value) ?: return null
            return DPoint(point)
        }

        /**
         * Returns error.code from the reply, or null when the reply has no error object.
         */
        fun parseErrorCode(json: JSONObjectEx): String? {
            val error = json.optJSONObject("error") ?: return null
            val reader = JsonFieldReader(error)
            return reader.getString("code")
        }

        /**
         * Sends the error's code to analytics as an alert; no caller is notified here.
         */
        fun reportError(err: DaniMeError) {
            FADispatcher.getInstance().logAlertError(FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BOOK, err.errorCode).build())
        }
    }

}
