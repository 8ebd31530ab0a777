/*
 * Fetches the list of billing items from a server endpoint and returns them through callbacks.
 * requestBillingItems looks up the endpoint URL, adds the query built from requestData, and sends
 * the request through BookHttpClient.requestThread. When the status is a success, it passes the
 * body to parseBillingItems, which reads the "billing_items" array. Each failure builds an
 * ErrorInfo with type BillingError and stage CoinPrepareError, sends it to analytics through
 * reportError, and only then calls errorCallback. The class keeps no state other than the
 * constructor parameter.
 */
package unnamed

import android.text.TextUtils
import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.StoreException
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.BookHttpClient
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx
import org.json.JSONException

/**
 * requestData is used only to build the query string of the request URL.
 */
class BillingItemsRequester(private val requestData: BookRequestParams) {

    /**
     * If no URL is configured, errorCallback runs synchronously and the method returns before any
     * request is made. Otherwise both callbacks run from the response lambda passed to
     * requestThread, not from this method's own body.
     */
    fun requestBillingItems(
        successCallback: (List<BillingItem>) -> Unit,
        errorCallback: (ErrorInfo) -> Unit,
    ) {
        val urlPath: String? = AccessPoint.getUrl(R.id.url_point_list_billing_items)
        // A missing URL is reported as InvalidUrl, and no HTTP client is created.
        if (urlPath == null) {
            val error = ErrorInfo(
                errorType = BillingErrorType.BillingError,
                errorStage = BillingErrorStage.CoinPrepareError,
                errorCode = ErrorCode2.InvalidUrl,
                errorMessageId = R.string.dialog_message_error_invalid_url
            )
            reportError(error)
            errorCallback(error)
            return
        }

        val query = requestData.buildQuery()
        // The query is always joined with "?", so a path "list" and a query "a=1" give "list?a=1",
        // and an empty query leaves a trailing "?".
        val requestUrl = "$urlPath?${query}"

        val app = MyApplication.getInstance()
        val httpClient = BookHttpClient(app)
        httpClient.addUuidToHeader()
        // 30 * 1000 evaluates to 30000.
        httpClient.setTimeout(30 * 1000)
        httpClient.setMethod(1)

        Log.i("[Billing]request PointListBillingItemsAPI")
        httpClient.requestThread(requestUrl, null, null, { response ->
            Log.i("[Billing]response PointListBillingItemsAPI")

            try {
                // A non-success response skips parsing entirely; its raw statusCode becomes the
                // errorCode instead of one of the ErrorCode2 values.
                if (response.isSuccessStatusCode) {
                    // レスポンス受け取り
                    val responseBody = response.bodyText
                    // TextUtils.isEmpty is true for both a null body and an empty one, so either
                    // case reports EmptyData.
                    if (TextUtils.isEmpty(responseBody)) {
                        val error = ErrorInfo(
                            errorType = BillingErrorType.BillingError,
                            errorStage = BillingErrorStage.CoinPrepareError,
                            errorCode = ErrorCode2.EmptyData,
                            errorMessageId = R.string.dialog_message_error_empty_data
                        )
                        reportError(error)
                        errorCallback(error)
                        return@requestThread
                    }

                    // JSONパース
                    val jsonObject = JSONObjectEx(responseBody)
                    // The whole parsed response is written to the log.
                    Log.i("[Billing]ResponseJSON $jsonObject")

                    val parsedBillingItems: List<BillingItem>? = parseBillingItems(jsonObject)

                    // A null result means the "billing_items" array was not available, and it is
                    // reported as EmptyJsonParameter. An empty list still counts as success.
                    if (parsedBillingItems != null) {
                        // successCallback runs inside the try block, so any Exception it throws is
                        // caught below and also produces an InvalidJson error through
                        // errorCallback.
                        successCallback(parsedBillingItems)
                    } else {
                        val error = ErrorInfo(
                            errorType = BillingErrorType.BillingError,
                            errorStage = BillingErrorStage.CoinPrepareError,
                            errorCode = ErrorCode2.EmptyJsonParameter,
                            errorMessageId = R.string.dialog_message_error_empty_json_parameter
                        )
                        reportError(error)
                        errorCallback(error)
                        return@requestThread
                    }
                } else {
                    val error = ErrorInfo(
                        errorType = BillingErrorType.BillingError,
                        errorStage = BillingErrorStage.CoinPrepareError,
                        errorCode = response.statusCode,
                        errorMessageId = R.string.dialog_message_error_coin_error
                    )
                    reportError(error)
                    errorCallback(error)
                    return@requestThread
                };
            } catch (e: StoreException) {
                val error = ErrorInfo(
                    errorType = BillingErrorType.BillingError,
                    errorStage = BillingErrorStage.CoinPrepareError,
                    errorCode = ErrorCode2.InvalidJson,
                    errorMessageId = R.string.dialog_message_error_invalid_json
                )
                reportError(error)
                errorCallback(error)
                return@requestThread
            } catch (e: JSONException) {
                val error = ErrorInfo(
                    errorType = BillingErrorType.BillingError,
                    errorStage = BillingErrorStage.CoinPrepareError,
                    errorCode = ErrorCode2.InvalidJson,
                    errorMessageId = R.string.dialog_message_error_invalid_json
                )
                reportError(error)
                errorCallback(error)
                return@requestThread
            } catch (e: Exception) {
                val error = ErrorInfo(
                    errorType = BillingErrorType.BillingError,
                    errorStage = BillingErrorStage.CoinPrepareError,
                    errorCode = ErrorCode2.InvalidJson,
                    errorMessageId = R.string.dialog_message_error_invalid_json
                )
                reportError(error)
                errorCallback(error)
                return@requestThread
            }
        })
    }

    /**
     * Returns null when optJSONArray gives no array for "billing_items". Otherwise it returns
     * whatever BillingItemParser.parse yields, and the caller treats a null from that the same
     * way.
     */
    fun parseBillingItems(jsonObject: JSONObjectEx): List<BillingItem>? {

        val jsonArray = jsonObject.optJSONArray("billing_items") ?: return null
        return BillingItemParser(jsonArray).parse()
    }

    /**
     * Only logs the error to analytics under ALERT_ERROR_BILLING, with the code from
     * errorInfo.buildCode(). Callers must still invoke errorCallback themselves.
     */
    fun reportError(errorInfo: ErrorInfo) {
        val builder = FADispatcher.Companion.AlertErrorLogBuilder(
            AlertConstants.ALERT_ERROR_BILLING,
            errorInfo.buildCode()
        )
        FADispatcher.getInstance().logAlertError(builder.build())
    }

    companion object
}
