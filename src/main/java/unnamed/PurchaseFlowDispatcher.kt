/*
 * Routes billing events from a BillingHelper to the listener the dispatcher was built with,
 * holding each listener through a weak reference. Each constructor fills just one listener slot
 * with a real listener, and every callback forwards to whichever slots resolve to a listener, so
 * one event can reach different listener methods. startPurchase and startSubscription create the
 * helper, pass this as both of its callback arguments and store it in purchaseFlow.
 */
package unnamed

import android.app.Activity
import java.lang.ref.WeakReference
import java.net.URL

class PurchaseFlowDispatcher(billingStateListener: BillingStateListener?) : PurchaseView, PurchaseEventHandler {
    constructor(delegate: BillingListener) : this(null) {
        purchaseListener = WeakReference(delegate)
    }

    constructor(delegate: PaymentCallbacks) : this(null) {
        subscriptionListener = WeakReference(delegate)
    }

    private var subscriptionListener: WeakReference<PaymentCallbacks>? = null
    private var purchaseListener: WeakReference<BillingListener>? = null
    private var billingListener: WeakReference<BillingStateListener?>? = WeakReference(billingStateListener)
    private var purchaseItemId = ""
    private var purchaseFlow: BillingHelper? = null

    override fun showPurchaseResult(i: Int) {
        purchaseListener?.get()?.onPurchaseError(i)
        subscriptionListener?.get()?.onStatus(i)
        billingListener?.get()?.onStatus(i)
    }

    override fun showError(i: Int) {
        purchaseListener?.get()?.onPrepareError(i)
        // A restore has no prepare step of its own: a failed connection ends it as a status error.
        subscriptionListener?.get()?.onStatus(i)
        billingListener?.get()?.onCode(i)
    }

    override fun onSubscriptionFailed(error: ErrorInfo) {
        val purchase = purchaseListener
        if (purchase != null) {
            purchase.get()?.onReceiptVerifyError(error)
            return
        }
        subscriptionListener?.get()?.interruptSubscriptionErrorReceiptVerify(error)
    }

    /**
     * When built for a purchase, a success with a null URL is dropped; a subscription listener
     * receives the URL even when it is null.
     */
    override fun onSubscriptionSucceeded(url: URL?) {
        val purchase = purchaseListener
        if (purchase != null) {
            url?.let { purchase.get()?.onSubscriptionSuccess(it) }
            return
        }
        subscriptionListener?.get()?.interruptSubscriptionSuccessPayment(url)
    }

    override fun onCoinPurchaseSucceeded(coinId: String) {
        // Coin events for any item other than the one passed to the last startPurchase are
        // ignored; before that call, purchaseItemId is empty.
        if (coinId != purchaseItemId) {
            return
        }
        billingListener?.get()?.onPurchaseSuccess()
    }

    override fun onCoinPurchaseFailed(coinId: String, error: ErrorInfo) {
        if (coinId != purchaseItemId) {
            return
        }
        billingListener?.get()?.onError(error)
    }

    override fun onRestoreSucceeded(url: URL) {
        subscriptionListener?.get()?.onUrl(url)
    }

    override fun onRestoreFailed(error: ErrorInfo) {
        subscriptionListener?.get()?.onVerifyResult(error)
    }

    fun startPurchase(
        purchaseItemId: String, productType: String,
        activity: Activity
    ) {
        // Recorded before the helper starts, so the coin callbacks can match incoming events to
        // this item.
        this.purchaseItemId = purchaseItemId
        val helper = BillingHelper(
            activity, purchaseItemId, productType,
            false, this, this
        )
        purchaseFlow = helper
        helper.reconnect()
    }

    fun startSubscription(activity: Activity) {
        val helper = BillingHelper(activity, "", "subs", true, this, this)
        purchaseFlow = helper
        helper.retryConnection()
    }

}
