/*
 * Receives purchase, subscription and restore results, logs each outcome to analytics and forwards
 * it to two weakly held listeners. dispatchPurchaseInfo starts one verifier per purchase and gives
 * each this object as its callback, and those verifiers report back through the overridden
 * methods. Every result path calls finish on the ReceiveBoundaryDelegate and then notifies the
 * PurchaseEventHandler if either one is still reachable. lastUrl is the only state kept between
 * calls: onReceiptLoaded sets it, and a successful handlePurchaseResult passes it on.
 */
package unnamed

import android.os.Bundle
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.analytics.FADispatcher
import java.lang.ref.WeakReference
import java.net.URL

class PurchaseCallbackForwarder(
    eventHandler: PurchaseEventHandler?,
    receiveBoundaryDelegate: ReceiveBoundaryDelegate
) : ResultHandler2, ReceiptDelegate, PurchaseResultListener {

    /**
     * Stays null until onReceiptLoaded runs, so a subscription success reported before any receipt
     * passes a null URL.
     */
    private var lastUrl: URL? = null
    /**
     * Because these references are weak, this object never keeps the delegate or handler alive.
     * Once either is collected, its ?. calls are skipped, but the analytics events are still sent.
     */
    private val callbackTargetWeakPtr: WeakReference<ReceiveBoundaryDelegate> =
        WeakReference(receiveBoundaryDelegate)
    private val eventHandlerWeakPtr: WeakReference<PurchaseEventHandler?>? = WeakReference(eventHandler)

    override fun onReceiptLoaded(url: URL?, animeReceiptData: PurchaseData) {
        this.lastUrl = url
        // The URL is stored even when the delegate is gone and the receipt is dropped.
        val it = callbackTargetWeakPtr.get()
        it?.receiveReceipt(animeReceiptData)
    }

    override fun onError(coinId: String) {
        logCoinPurchaseSuccess(coinId)
        callbackTargetWeakPtr.get()?.finish()
        eventHandlerWeakPtr?.get()?.onCoinPurchaseSucceeded(coinId)
    }

    /**
     * Coin purchase failure: the error code is logged before the delegate is closed and the
     * handler is told.
     */
    override fun onResult(coinId: String, purchaseError: ErrorInfo) {
        logCoinPurchaseFailed(coinId, purchaseError)
        callbackTargetWeakPtr.get()?.finish()
        eventHandlerWeakPtr?.get()?.onCoinPurchaseFailed(coinId, purchaseError)
    }

    /**
     * A null purchaseError means success. finish runs before either branch. Only this failure
     * branch writes a billing alert log, which onSubscriptionFailed does not.
     */
    fun handlePurchaseResult(purchaseError: ErrorInfo?) {
        callbackTargetWeakPtr.get()?.finish()
        if (purchaseError != null) {
            reportBillingError(purchaseError)
            logSubscriptionFailed(purchaseError)
            eventHandlerWeakPtr?.get()?.onSubscriptionFailed(purchaseError)
        } else {
            logSubscriptionSuccess()
            reportSubscriptionSuccess()
            eventHandlerWeakPtr?.get()?.onSubscriptionSucceeded(lastUrl)
        }
    }

    override fun onSubscriptionFailed(purchaseError: ErrorInfo) {
        logSubscriptionFailed(purchaseError)
        callbackTargetWeakPtr.get()?.finish()
        eventHandlerWeakPtr?.get()?.onSubscriptionFailed(purchaseError)
    }

    override fun onRestoreFailed(purchaseError: ErrorInfo) {
        logRestoreFailed(purchaseError)
        callbackTargetWeakPtr.get()?.finish()
        eventHandlerWeakPtr?.get()?.onRestoreFailed(purchaseError)
    }

    /**
     * Restore success is also reported to the advertisement manager, before the delegate is
     * closed.
     */
    override fun onRestoreSucceeded(url: URL) {
        logRestoreSuccess()
        reportRestoreSubscriptionSuccess()
        callbackTargetWeakPtr.get()?.finish()
        eventHandlerWeakPtr?.get()?.onRestoreSucceeded(url)
    }

    /**
     * Returns "true" whenever no handler can be reached, either because null was passed in or
     * because it was collected. For example, a handler freed before a coin result gives
     * resend=true.
     */
    fun getResendFlag(): String {
        return if (eventHandlerWeakPtr?.get() == null) "true" else "false"
    }

    /**
     * Verification starts in a fixed order: the inactive subscription, then each other purchase in
     * list order, then the active subscription.
     */
    fun dispatchPurchaseInfo(animePurchaseInfo: SubscriptionPurchases) {
        val inactivePurchase = animePurchaseInfo.getInactiveSubscription()
        val consumablePurchases = animePurchaseInfo.getOtherPurchases()
        val activePurchase = animePurchaseInfo.getActiveSubscription()

        if (inactivePurchase != null) {
            val verifier = ReceiptVerifier(inactivePurchase, this)
            verifier.verify()
        }
        for (item in consumablePurchases) {
            val receiptHandler = OtherPurchaseVerifier(item, this)
            receiptHandler.verify()
        }
        if (activePurchase != null) {
            val receiptHandler = ActiveSubscriptionVerifier(activePurchase, this)
            receiptHandler.verify()
        }
    }

    /**
     * Sends a parameterless event to the advertisement manager, separately from the FADispatcher
     * analytics events.
     */
    fun reportSubscriptionSuccess() {
        val advertisementManager = MyApplication.getInstance().getAdvertisementManager()
        advertisementManager.sendEvent("purchase_subsc_success", null)
    }

    fun reportRestoreSubscriptionSuccess() {
        val advertisementManager = MyApplication.getInstance().getAdvertisementManager()
        advertisementManager.sendEvent("restore_subsc_success", null)
    }

    /**
     * The alert pairs the billing alert constant with the error's built code.
     */
    fun reportBillingError(purchaseError: ErrorInfo) {
        val fa = FADispatcher.Companion.AlertErrorLogBuilder(
            AlertConstants.ALERT_ERROR_BILLING,
            purchaseError.buildCode()
        )
        FADispatcher.getInstance().logAlertError(fa.build())
    }

    /**
     * Coin and subscription events carry the resend flag; the two restore events below do not.
     */
    fun logCoinPurchaseFailed(coinId: String, purchaseError: ErrorInfo) {
        val params = Bundle()
        params.putString("screen_name", "WebView")
        params.putString("purchaseitem", coinId)
        params.putString("error_code", purchaseError.buildCode())
        params.putString("resend", getResendFlag())
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.PURCHASE_COIN_FAILED, params)
    }

    fun logCoinPurchaseSuccess(coinId: String) {
        val params = Bundle()
        params.putString("screen_name", "WebView")
        params.putString("purchaseitem", coinId)
        params.putString("resend", getResendFlag())
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.PURCHASE_COIN_SUCCESS, params)
    }

    fun logSubscriptionFailed(purchaseError: ErrorInfo) {
        val params = Bundle()
        params.putString("screen_name", "WebView")
        params.putString("error_code", purchaseError.buildCode())
        params.putString("resend", getResendFlag())
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.PURCHASE_SUBSC_FAILED, params)
    }

    fun logSubscriptionSuccess() {
        val params = Bundle()
        params.putString("screen_name", "WebView")
        params.putString("resend", getResendFlag())
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.PURCHASE_SUBSC_SUCCESS, params)
    }

    fun logRestoreFailed(purchaseError: ErrorInfo) {
        val params = Bundle()
        params.putString("screen_name", "WebView")
        params.putString("error_code", purchaseError.buildCode())
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.RESTORE_SUBSC_FAILED, params)
    }

    fun logRestoreSuccess() {
        val params = Bundle()
        params.putString("screen_name", "WebView")
        FADispatcher.getInstance().sendEvent(AnalyticsEvent.RESTORE_SUBSC_SUCCESS, params)
    }
}
