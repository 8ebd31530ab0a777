/*
 * Connects a subscription purchase flow to a caller's SubscriptionCallback. launchSubscribe starts
 * the purchase for a fixed product id and type through PurchaseFlowDispatcher, which gets this
 * object as its BillingListener. The override methods then pass each result on to the callback.
 * The callback is held through a WeakReference, so results that arrive after it has been collected
 * are dropped. Purchase and prepare errors are wrapped in ErrorInfo and sent to analytics before
 * the callback is told.
 */
package unnamed

import android.app.Activity

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.log.Log

import java.lang.ref.WeakReference
import java.net.URL

class SubscriptionBillingListener(delegate: SubscriptionCallback): BillingListener {

    private val launcher = PurchaseFlowDispatcher(this)
    private val delegateRef = WeakReference(delegate)

    companion object {
        const val DANIME_CONTENT_ID = "com.ixvano.danimestore.subscribe"
        const val DANIME_PRODUCT_TYPE = "subs"
    }

    interface SubscriptionCallback {
        fun errorOnReceiptVerifySubscription(error: ErrorInfo)
        fun errorOnPurchaseSubscription(error: ErrorInfo)
        fun successSubscription(url: URL?)
        fun errorOnPrepareSubscription(error: ErrorInfo)
    }

    /**
     * Receipt verification errors go straight to the callback, with no logging or analytics
     * report.
     */
    override fun onReceiptVerifyError(error: ErrorInfo) {
        delegateRef.get()?.errorOnReceiptVerifySubscription(error)
    }

    override fun onPurchaseError(i: Int) {
        Log.e("[Billing]errorOnPurchaseSubscription")
        // The raw code i is kept inside ErrorInfo; the stage value tells purchase failures apart
        // from prepare failures.
        val error = ErrorInfo(BillingErrorType.BillingError, BillingErrorStage.SubscriptionPurchasedError, i, R.string.dialog_message_error_subscription_error)
        notifyBillingError(error)
        delegateRef.get()?.errorOnPurchaseSubscription(error)
    }

    override fun onSubscriptionSuccess(url: URL) {
        delegateRef.get()?.successSubscription(url)
    }

    override fun onPrepareError(i: Int) {
        Log.e("[Billing]errorOnPrepareSubscription")
        val error = ErrorInfo(BillingErrorType.BillingError, BillingErrorStage.SubscriptionPrepareError, i, R.string.dialog_message_error_subscription_error)
        notifyBillingError(error)
        delegateRef.get()?.errorOnPrepareSubscription(error)
    }

    fun launchSubscribe(activity: Activity) {
        launcher.startPurchase(DANIME_CONTENT_ID, DANIME_PRODUCT_TYPE, activity)
    }

    private fun notifyBillingError(e: ErrorInfo) {
        // Sends an alert under ALERT_ERROR_BILLING, using the code built by the ErrorInfo as its
        // detail.
        FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BILLING, e.buildCode()).build().let {
            FADispatcher.getInstance().logAlertError(it)
        }
    }
}
