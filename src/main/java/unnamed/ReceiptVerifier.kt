/*
 * Checks a purchase before handing its receipt on. A purchase whose state is not 1 fails at once;
 * otherwise the original JSON and signature are sent to ReceiptVerifyApi. Server rejections and
 * the local state failure are logged as billing alerts and reported through onSubscriptionFailed,
 * while a successful response goes to onReceiptLoaded together with the purchase data. The
 * delegate is held weakly, so results are dropped if it has been collected.
 */
package unnamed

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.FADispatcher
import java.lang.ref.WeakReference

/**
 * レシート検証クラス
 */
class ReceiptVerifier constructor(
    private val animeReceiptData: PurchaseData,
    delegate: ReceiptDelegate
) {

    private var delegate = WeakReference(delegate)

    fun verify() {
        // 購入済み状態でなければエラー
        if (animeReceiptData.purchase.purchaseState != 1) {
            val errorInfo = ErrorInfo(
                BillingErrorType.BillingError,
                BillingErrorStage.SubscriptionReceiptVerifiedError,
                ErrorCode2.ReceiptItemNotPurchased,
                R.string.dialog_message_error_receipt_verified_error
            )
            reportError(errorInfo)
            delegate.get()?.onSubscriptionFailed(errorInfo)
            return
        }
        val payload = ReceiptPayload2(animeReceiptData.originalJson, animeReceiptData.signature)
        // Only the two failures built in this method are logged through reportError; errors from
        // the request's failure callback go to the delegate unchanged.
        ReceiptVerifyApi(payload).request(
            { res ->
                res.takeUnless { it.isSuccessful }?.let {
                    val errorInfo = ErrorInfo(
                        BillingErrorType.BillingError,
                        BillingErrorStage.SubscriptionReceiptVerifiedError,
                        ErrorCode2.ReceiptServerAuthenticationFailed,
                        R.string.dialog_message_error_receipt_verified_error
                    )
                    reportError(errorInfo)
                    delegate.get()?.onSubscriptionFailed(errorInfo)
                } ?: delegate.get()?.onReceiptLoaded(res.result, animeReceiptData)
            },
            { error ->
                delegate.get()?.onSubscriptionFailed(error)
            }
        )
    }

    private fun reportError(errorInfo: ErrorInfo) {
        val builder = FADispatcher.Companion.AlertErrorLogBuilder(
            AlertConstants.ALERT_ERROR_BILLING,
            errorInfo.buildCode()
        )
        FADispatcher.getInstance().logAlertError(builder.build())
    }

}
