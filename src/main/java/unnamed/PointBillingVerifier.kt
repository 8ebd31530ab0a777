/*
 * Sends a purchase receipt to the point billing endpoint and turns the JSON reply into a result
 * code, retrying responses without a success status. verify resolves the URL and builds a client
 * with a UUID header and a 30-second timeout, then sendRequest issues the call. Its response
 * callback parses the reply through parseTransaction and hands the caller either a ResultWrapper
 * or an ErrorInfo. Each error path records the error through reportError before calling
 * errorCallback. retryCount lives on the instance, and nothing in this class resets it.
 */
package unnamed

import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.StoreException
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.BookHttpClient
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx
import org.json.JSONException
import org.json.JSONObject

class PointBillingVerifier(private val requestData: PurchaseRequestData) {
    private var retryCount = 0

    /**
     * Returns null when the transaction object is missing, order_id is empty, result is absent or
     * result maps to no ResultCode; sendRequest reports any null as invalid JSON.
     */
    fun parseTransaction(json: JSONObject): ResultWrapper? {
        val transaction = json.optJSONObject("transaction") ?: return null
        val reader = JsonFieldReader(transaction)
        val orderId = reader.readString("order_id")
        val result = reader.readInt("result")
        if (orderId.isEmpty()) {
            Log.v("[Billing]empty order_id")
            return null
        }
        if (result == null) {
            Log.v("[Billing]empty result")
            return null
        }
        val code = ResultCode.fromResult(result)
        if (code == null) {
            Log.v("[Billing]result is Unexpected value")
            return null
        }
        return ResultWrapper(code)
    }

    /**
     * Allows at most three retries per instance: with retryCount at 0, 1 or 2 it returns true and
     * increments, and once the count reaches 3 every call returns false without changing it.
     */
    fun canRetry(): Boolean {
        val retry = retryCount < 3
        if (retry) {
            ++retryCount
        }
        return retry
    }

    fun verify(
        successCallback: (ResultWrapper) -> Unit,
        errorCallback: (ErrorInfo) -> Unit
    ) {
        val url = AccessPoint.getUrl(R.id.url_point_billing)
        if (url == null) {
            val error = ErrorInfo(
                BillingErrorType.BillingError, BillingErrorStage.CoinReceiptVerifiedError,
                ErrorCode2.InvalidUrl, R.string.dialog_message_error_invalid_url
            )
            reportError(error)
            errorCallback(error)
            return
        }
        val query = requestData.toQueryString()
        // The receipt fields travel in the URL query string built by PurchaseRequestData.
        val requestUrl = "$url?${query}"
        val client = BookHttpClient(MyApplication.getInstance()).apply {
            addUuidToHeader()
            setTimeout(30000)
            setMethod(4)
        }
        sendRequest(client, requestUrl, successCallback, errorCallback)
    }

    fun sendRequest(
        client: BookHttpClient,
        requestUrl: String,
        successCallback: (ResultWrapper) -> Unit,
        errorCallback: (ErrorInfo) -> Unit
    ) {
        Log.i("[Billing]request PointBillingAPI")
        Log.i("[Billing]RequestUrl $requestUrl")
        // A retry re-enters sendRequest with the same client and URL, so the first request plus
        // three retries means a fourth failed status ends in an error carrying that status code.
        client.requestThread(requestUrl, null, null, { response ->
            Log.i("[Billing]response PointBillingAPI")
            try {
                if (response.isSuccessStatusCode) {
                    val payload = response.bodyText
                    val json = JSONObjectEx(payload)
                    Log.i("[Billing]ResponseJSON $json")

                    val transactionResult = parseTransaction(json)
                    if (transactionResult != null) {
                        successCallback(transactionResult)
                    } else {
                        val error = ErrorInfo(
                            BillingErrorType.BillingError,
                            BillingErrorStage.CoinReceiptVerifiedError, ErrorCode2.InvalidJson,
                            R.string.dialog_message_error_invalid_json
                        )
                        reportError(error)
                        errorCallback(error)
                    }
                } else {
                    if (canRetry()) {
                        sendRequest(client, requestUrl, successCallback, errorCallback)
                    } else {
                        val error = ErrorInfo(
                            BillingErrorType.BillingError,
                            BillingErrorStage.CoinReceiptVerifiedError, response.statusCode,
                            R.string.dialog_message_error_receipt_verified_error
                        )
                        reportError(error)
                        errorCallback(error)
                    }
                }
            } catch (e: StoreException) {
                val error = ErrorInfo(
                    BillingErrorType.BillingError, BillingErrorStage.CoinReceiptVerifiedError,
                    ErrorCode2.InvalidJson, R.string.dialog_message_error_invalid_json
                )
                reportError(error)
                errorCallback(error)
            } catch (e: JSONException) {
                val error = ErrorInfo(
                    BillingErrorType.BillingError, BillingErrorStage.CoinReceiptVerifiedError,
                    ErrorCode2.InvalidJson, R.string.dialog_message_error_invalid_json
                )
                reportError(error)
                errorCallback(error)
            } catch (e: Exception) {
                val error = ErrorInfo(
                    BillingErrorType.BillingError, BillingErrorStage.CoinReceiptVerifiedError,
                    ErrorCode2.InvalidJson, R.string.dialog_message_error_invalid_json
                )
                reportError(error)
                errorCallback(error)
            }
        })
    }

    /**
     * Builds an analytics alert from the billing alert type and the error's code, then logs it
     * through the shared dispatcher instance.
     */
    fun reportError(error: ErrorInfo) {
        FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BILLING, error.buildCode())
            .run { FADispatcher.getInstance().logAlertError(build()) }
    }

    companion object
}
