/*
 * Relays subscription-restore results from a PurchaseFlowDispatcher it owns to a listener held by
 * weak reference. bindActivity starts the subscription flow on the given activity. Results then
 * arrive through onUrl, onStatus, onVerifyResult and the two interrupt callbacks, and each is
 * forwarded to the matching listener method. Only the payment-status error is also reported to
 * analytics.
 */
package unnamed

import android.app.Activity
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.log.Log
import java.lang.ref.WeakReference
import java.net.URL

class SubscriptionRestorePresenter(
    delegate: SubscriptionRestoreListener
) : PaymentCallbacks {

    interface SubscriptionRestoreListener {
        fun errorOnPurchaseSubscRestore(errorInfo: ErrorInfo)

        fun errorOnReceiptVerifySubscRestore(errorInfo: ErrorInfo)

        fun interruptSubscriptionErrorReceiptVerify(errorInfo: ErrorInfo)

        fun interruptSubscriptionSuccessPayment(url: URL?)

        fun successSubscRestore(url: URL?)
    }

    /**
     * Created with this presenter, which implements PaymentCallbacks, so its results come back
     * through the overrides below.
     */
    private var billingClient = PurchaseFlowDispatcher(this)

    /**
     * The weak reference keeps the presenter from holding the listener alive. Every relay uses
     * get()?., so a callback is silently dropped once the listener is gone.
     */
    private var listenerRef: WeakReference<SubscriptionRestoreListener> =
        WeakReference(delegate)

    fun bindActivity(activity: Activity) {
        billingClient.startSubscription(activity)
    }

    /**
     * レシート検証エラー
     *
     * @param errorInfo エラー情報
     */
    override fun onVerifyResult(errorInfo: ErrorInfo) {
        listenerRef.get()?.errorOnReceiptVerifySubscRestore(errorInfo)
    }

    /**
     * 決済処理エラー
     *
     * @param code エラーコード
     */
    override fun onStatus(code: Int) {
        Log.e("[Billing]errorOnPurchaseSubscRestore ")
        // エラー報告
        val messageId =
            if (code == ErrorCode2.PurchaseRestoreItemListNotExist.code) {
                R.string.dialog_message_error_purchase_restore_item_not_exist
            } else {
                R.string.dialog_message_error_purchase_restore_error
            }

        val error = ErrorInfo(
            BillingErrorType.RestoreError, BillingErrorStage.PurchaseRestoreError,
            code, messageId
        )
        // The error goes to analytics before the listener is told, and it is reported even when
        // the listener is gone.
        reportError(error)
        listenerRef.get()?.errorOnPurchaseSubscRestore(error)
    }

    /**
     * リストア成功時のURL受取
     *
     * @param url リストア成功時のURL
     */
    override fun onUrl(url: URL) {
        listenerRef.get()?.successSubscRestore(url)
    }

    /**
     * 課金エラー報告
     *
     * @param errorInfo エラー情報
     */
    fun reportError(errorInfo: ErrorInfo) {
        // The alert is logged under the billing alert category, with the code built by
        // ErrorInfo.buildCode.
        val alertErrorLog = FADispatcher.Companion.AlertErrorLogBuilder(
            AlertConstants.ALERT_ERROR_BILLING, errorInfo.buildCode()
        ).build()
        FADispatcher.getInstance().logAlertError(alertErrorLog)
    }

    /**
     * サブスクリプション購入の割り込み時のレシート検証エラー
     * @param errorInfo エラー
     */
    override fun interruptSubscriptionErrorReceiptVerify(errorInfo: ErrorInfo) {
        listenerRef.get()?.interruptSubscriptionErrorReceiptVerify(errorInfo)
    }

    /**
     * サブスクリプション購入の割り込み時の決済成功
     * @param url URL
     */
    override fun interruptSubscriptionSuccessPayment(url: URL?) {
        listenerRef.get()?.interruptSubscriptionSuccessPayment(url)
    }
}
