/*
 * Posts a receipt payload to the purchase-restore endpoint and turns the reply into a
 * RestoreResult or an ErrorInfo. requestRestore resolves the URL and sends the payload's JSON. The
 * response handler passed to requestThread hands the reply to handleRestoreResponse, which checks
 * HTTP status, body and resultCd before handleResponseData reads the data object. Each failure
 * branch first logs through reportError, then calls onFailure and returns.
 */
package unnamed

import android.text.TextUtils
import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.StoreException
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.HttpClient
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx
import org.json.JSONException
import java.net.URL

internal class PurchaseRestoreApi(
    private val requestData: ReceiptPayload
) {
    /**
     * A missing URL fails at once, before any request is built; otherwise both callbacks are
     * reached only from the response handler given to requestThread.
     */
    internal fun requestRestore(
        onSuccess: (RestoreResult) -> Unit,
        onFailure: (ErrorInfo) -> Unit
    ) {
        val urlPath = AccessPoint.getUrl(R.id.url_purchase_restore)
        if (urlPath == null) {
            val e = ErrorInfo(
                BillingErrorType.RestoreError,
                BillingErrorStage.PurchaseRestoreError,
                ErrorCode2.InvalidUrl,
                R.string.dialog_message_error_invalid_url
            )
            reportError(e)
            onFailure(e)
            return
        }
        val httpClient = HttpClient(MyApplication.getInstance()).apply {
            setTimeout(30_000)
            setMethod(2)
        }
        Log.i("[Billing]request PurchaseRestoreAPI")
        Log.i("[Billing]RequestJSON ${requestData.toJson()}")
        httpClient.requestThread(
            urlPath,
            requestData.toJson()
        ) { response ->
            Log.i("[Billing]response PurchaseRestoreAPI")
            handleRestoreResponse(response, onSuccess, onFailure)
        }
    }

    /**
     * Checks run in this order: HTTP status, empty body, JSON parse, resultCd, then the data
     * object, and the first check that fails decides the error.
     */
    private fun handleRestoreResponse(
        response: HttpClient.Response,
        onSuccess: (RestoreResult) -> Unit,
        onFailure: (ErrorInfo) -> Unit
    ) {
        try {
            if (response.isSuccessStatusCode()) {
                val responseBody = response.getBodyText()
                // TextUtils.isEmpty also covers a null body, which is reported as EmptyData before
                // any parse is tried.
                if (TextUtils.isEmpty(responseBody)) {
                    val e = ErrorInfo(
                        BillingErrorType.RestoreError,
                        BillingErrorStage.PurchaseRestoreError,
                        ErrorCode2.EmptyData,
                        R.string.dialog_message_error_empty_data
                    )
                    reportError(e)
                    onFailure(e)
                    return
                }
                val json = JSONObjectEx(responseBody)
                Log.i("[Billing]ResponseJSON $json")
                if (isResultError(json)) {
                    // An error object with an integer code supplies the server's own code and
                    // message; otherwise a generic receipt-verification error is reported.
                    val error = parseErrorObject(json)
                    if (error != null) {
                        val e = ErrorInfo.create(
                            BillingErrorType.RestoreError,
                            BillingErrorStage.PurchaseRestoreError,
                            error.code,
                            error.message
                        )
                        reportError(e)
                        onFailure(e)
                        return
                    }
                    val e = ErrorInfo(
                        BillingErrorType.RestoreError,
                        BillingErrorStage.PurchaseRestoreError,
                        ErrorCode2.ReceiptVerifiedForRestoreError,
                        R.string.dialog_message_error_purchase_restore_error
                    )
                    reportError(e)
                    onFailure(e)
                    return
                }
                handleResponseData(
                    json,
                    onSuccess,
                    onFailure
                )
            } else {
                // The HTTP status code is passed where the other branches pass an ErrorCode2
                // value.
                val e = ErrorInfo(
                    BillingErrorType.RestoreError,
                    BillingErrorStage.PurchaseRestoreError,
                    response.getStatusCode(),
                    R.string.dialog_message_error_purchase_restore_error
                )
                reportError(e)
                onFailure(e)
            }
        } catch (e: StoreException) {
            val se = ErrorInfo(
                BillingErrorType.RestoreError,
                BillingErrorStage.PurchaseRestoreError,
                ErrorCode2.InvalidJson,
                R.string.dialog_message_error_invalid_json
            )
            reportError(se)
            onFailure(se)
        } catch (e: JSONException) {
            val se = ErrorInfo(
                BillingErrorType.RestoreError,
                BillingErrorStage.PurchaseRestoreError,
                ErrorCode2.InvalidJson,
                R.string.dialog_message_error_invalid_json
            )
            reportError(se)
            onFailure(se)
        } catch (e: Exception) {
            val se = ErrorInfo(
                BillingErrorType.RestoreError,
                BillingErrorStage.PurchaseRestoreError,
                ErrorCode2.InvalidJson,
                R.string.dialog_message_error_invalid_json
            )
            reportError(se)
            onFailure(se)
        }
    }

    /**
     * This is an exact string match, so only "00" counts as success and a value such as "0" or
     * "000" is treated as an error.
     */
    private fun isResultError(json: JSONObjectEx) =
        json.optString("resultCd") != "00"

    private fun handleResponseData(
        json: JSONObjectEx,
        onSuccess: (RestoreResult) -> Unit,
        onFailure: (ErrorInfo) -> Unit
    ) {
        var data = json.optJSONObject("data")
        if (data == null) {
            val e = ErrorInfo(
                BillingErrorType.RestoreError,
                BillingErrorStage.PurchaseRestoreError,
                ErrorCode2.EmptyJsonParameter,
                R.string.dialog_message_error_empty_json_parameter
            )
            reportError(e)
            onFailure(e)
            return
        }
        // Kotlin's toBoolean yields true only for "true" in any letter case, so any other text,
        // such as "1", gives false.
        val receiptStatus = data.optString(Key.RECEIPT_RESULT).toBoolean()
        val changeTypeUrl = data.optString(Key.CHANGE_TYPE_URL)
        // changeTypeURL must parse as a java.net.URL; a malformed value, such as one with no
        // scheme, fails the whole restore rather than giving a result without it.
        val changeTypeUri = try {
            URL(changeTypeUrl)
        } catch (e: java.lang.Exception) {
            val errorRestoreException = ErrorInfo(
                BillingErrorType.RestoreError,
                BillingErrorStage.PurchaseRestoreError,
                ErrorCode2.InvalidChangeTypeUrl,
                R.string.dialog_message_error_purchase_restore_error
            )
            reportError(errorRestoreException)
            onFailure(errorRestoreException)
            return
        }
        onSuccess(
            RestoreResult(
                receiptStatus,
                changeTypeUri
            )
        )
    }

    /**
     * Returns null when there is no error object or optIntEx gives no code, which sends the caller
     * to its generic error.
     */
    private fun parseErrorObject(json: JSONObjectEx): ApiErrorBody? {
        val errorObj =
            json.optJSONObject(Key.ERROR) ?: return null
        // The nested object is re-created from its serialised text so that the JSONObjectEx
        // helpers can be used on it.
        val errorJson = JSONObjectEx(errorObj.toString())
        return errorJson.optIntEx(Key.CODE)?.let {
            ApiErrorBody(
                it,
                errorJson.getValueToString(Key.MESSAGE)
            )
        }
    }

    /**
     * Sends the failure to the analytics dispatcher as a billing alert keyed by the code that
     * ErrorInfo builds; every failure path calls this before onFailure.
     */
    private fun reportError(error: ErrorInfo) {
        val errorBuilder = FADispatcher.Companion.AlertErrorLogBuilder(
            AlertConstants.ALERT_ERROR_BILLING,
            error.buildCode()
        )
        FADispatcher.getInstance().logAlertError(errorBuilder.build())
    }

    private object Key {
        const val RECEIPT_RESULT = "receiptResult"
        const val CHANGE_TYPE_URL = "changeTypeURL"
        const val ERROR = "error"
        const val CODE = "code"
        const val MESSAGE = "message"
    }
}
