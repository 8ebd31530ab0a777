/*
 * Posts the receipt payload's JSON to the receipt verification URL with HttpClient and handles the
 * reply on the request thread. A reply with resultCd "00" and a data object becomes a Response for
 * onResponse. A reply with another resultCd or no data also goes to onResponse, as an unsuccessful
 * Response. A missing URL, an HTTP failure or a parse exception goes through fail, which logs a
 * billing alert error before calling onError.
 */
package unnamed

import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.HttpClient
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx
import java.net.URL

/**
 * Sends a subscription receipt to the receipt verification endpoint (url_receipt_verified). The
 * response has the same form as the purchase restore one: resultCd "00" and a "data" object with
 * receiptResult and changeTypeURL.
 */
class ReceiptVerifyApi(private val payload: ReceiptPayload2) {

    /** isSuccessful: the server accepted the receipt; result: the page to open next, if any. */
    class Response(val isSuccessful: Boolean, val result: URL?)

    fun request(onResponse: (Response) -> Unit, onError: (ErrorInfo) -> Unit) {
        val url = AccessPoint.getUrl(R.id.url_receipt_verified)
        if (url == null) {
            // No URL is configured, so no request is sent and the error carries the InvalidUrl
            // code.
            fail(onError, ErrorCode2.InvalidUrl.code, R.string.dialog_message_error_invalid_url)
            return
        }
        val client = HttpClient(MyApplication.getInstance()).apply {
            setTimeout(30_000)
            setMethod(2)
        }
        Log.i("[Billing]request ReceiptVerifiedAPI")
        client.requestThread(url, payload.toJson()) { response ->
            Log.i("[Billing]response ReceiptVerifiedAPI")
            try {
                if (!response.isSuccessStatusCode()) {
                    // The HTTP status code itself becomes the error code here.
                    fail(onError, response.getStatusCode(), R.string.dialog_message_error_receipt_verified_error)
                    return@requestThread
                }
                val json = JSONObjectEx(response.getBodyText())
                val data = json.optJSONObject("data")
                // A rejected receipt is not an error: the caller gets Response(false, null)
                // through onResponse, not onError.
                if (json.optString("resultCd") != "00" || data == null) {
                    onResponse(Response(false, null))
                    return@requestThread
                }
                // optString gives "" for a missing key, and URL("") throws, so the result is null
                // rather than a failure.
                val changeTypeUrl = data.optString("changeTypeURL")
                val result = try {
                    URL(changeTypeUrl)
                } catch (e: Exception) {
                    null
                }
                // toBoolean is true only for "true" in any letter case, so "TRUE" gives true,
                // while "1" or a missing value gives false.
                onResponse(Response(data.optString("receiptResult").toBoolean(), result))
            } catch (e: Exception) {
                // Any exception from reading or parsing the body, including one thrown by
                // onResponse, is reported as InvalidJson.
                fail(onError, ErrorCode2.InvalidJson.code, R.string.dialog_message_error_invalid_json)
            }
        }
    }

    /**
     * Pairs the code and message with the billing error type and the receipt-verified stage, logs
     * the alert with that error's code, then calls onError.
     */
    private fun fail(onError: (ErrorInfo) -> Unit, code: Int, message: Int) {
        val error = ErrorInfo(
            BillingErrorType.BillingError, BillingErrorStage.SubscriptionReceiptVerifiedError,
            code, message
        )
        FADispatcher.getInstance().logAlertError(
            FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BILLING, error.buildCode()).build()
        )
        onError(error)
    }
}
