/*
 * Runs coin purchases, subscription purchases and subscription restores for a store screen, and
 * passes each outcome to a weakly held delegate. Each flow starts by storing a newly built billing
 * object in its own field and launching it with an Activity. That object reports back through the
 * listener callbacks implemented here. Each callback hides the delegate's indicator, may show an
 * error or success dialog, and then nulls a flow field, so isPaymentProcessing is true while any
 * of the three fields is still set. Failure callbacks also send analytics or advertisement events,
 * and coin outcomes are forwarded through PurchaseResultSender.
 */
package com.ixvano.android.danimeapp.presentation.store

import android.app.Activity
import android.os.Bundle

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.log.Log

import java.lang.ref.WeakReference
import java.net.URL

import unnamed.AnalyticsEvent
import unnamed.CoinPurchase
import unnamed.ErrorInfo
import unnamed.PurchaseResult
import unnamed.PurchaseResultSender
import unnamed.SubscriptionBillingListener
import unnamed.SubscriptionRestorePresenter

/**
 * Implements the three listener interfaces so that one instance can serve as the callback for
 * every billing object it creates.
 */
class StorePresenterPurchase(delegate: StorePresenterPurchaseDelegate) :
    CoinPurchase.CoinPurchaseListener,
    SubscriptionBillingListener.SubscriptionCallback,
    SubscriptionRestorePresenter.SubscriptionRestoreListener {

    private val mAdvertisementManager = MyApplication.getInstance().advertisementManager
    /**
     * Held weakly so this presenter does not keep the delegate alive; each callback reads it with
     * get() and returns early on null, after any analytics or advertisement events have already
     * been sent.
     */
    private var storePresenterPurchaseDelegate = WeakReference(delegate)
    /**
     * Non-null from purchaseCoin until a coin callback clears it; one of the three flags read by
     * isPaymentProcessing.
     */
    private var coinPurchase: CoinPurchase? = null
    private var animeSubscription: SubscriptionBillingListener? = null
    /**
     * Cleared by the restore callbacks and also by both interrupt callbacks.
     */
    private var animeSubscriptionRestore: SubscriptionRestorePresenter? = null

    /**
     * Forwards a coin outcome and catches any exception with a log line, so a failed send cannot
     * break the callback that calls it.
     */
    private fun requestPurchaseCoinResult(result: PurchaseResult) {
        try {
            PurchaseResultSender.send(result)
        } catch (e: Exception) {
            Log.e("requestPurchaseCoinResult failed.")
        }
    }

    private fun sendAdEventPurchaseSubscFailed() {
        // Both advertisement events are sent with no extra parameters.
        val bundle = null
        mAdvertisementManager.sendEvent("purchase_subsc_failed", bundle)
    }

    private fun sendAdEventRestoreSubscFailed() {
        val bundle = null
        mAdvertisementManager.sendEvent("restore_subsc_failed", bundle)
    }

    /**
     * Coin failure bundle: a fixed screen name and resend flag, the coin id, and the code from
     * buildCode().
     */
    private fun sendFAPurchaseCoinFailed(purchaseItem: String, purchaseError: ErrorInfo) {
        val bundle = Bundle().apply {
            putString(
                "screen_name",
                "WebView"
            )
            putString(
                "purchaseitem",
                purchaseItem
            )
            putString(
                "error_code",
                purchaseError.buildCode()
            )
            putString(
                "resend",
                "false"
            )
        }
        FADispatcher.getInstance().sendEvent(
            AnalyticsEvent.PURCHASE_COIN_FAILED,
            bundle
        )
    }

    /**
     * Same keys as the coin bundle except the purchase item.
     */
    private fun sendFAPurchaseSubscFailed(purchaseError: ErrorInfo) {
        val bundle = Bundle().apply {
            putString(
                "screen_name",
                "WebView"
            )
            putString(
                "error_code",
                purchaseError.buildCode()
            )
            putString(
                "resend",
                "false"
            )
        }
        FADispatcher.getInstance().sendEvent(
            AnalyticsEvent.PURCHASE_SUBSC_FAILED,
            bundle
        )
    }

    /**
     * Restore failures carry no resend key, unlike the two purchase bundles.
     */
    private fun sendFARestoreSubscFailed(purchaseError: ErrorInfo) {
        val bundle = Bundle().apply {
            putString(
                "screen_name",
                "WebView"
            )
            putString(
                "error_code",
                purchaseError.buildCode()
            )
        }
        FADispatcher.getInstance().sendEvent(
            AnalyticsEvent.RESTORE_SUBSC_FAILED,
            bundle
        )
    }

    /*
     interface Override
     */
    override fun errorOnPrepareCoin(coinId: String, purchaseError: ErrorInfo) {
        // The analytics event goes out first. Then, if the delegate is alive, the indicator is
        // hidden, FAILED is forwarded and a dialog shows the message and code.
        Log.e("[Billing]error prepare coin")
        sendFAPurchaseCoinFailed(coinId, purchaseError)

        val delegate = this.storePresenterPurchaseDelegate.get() ?: return

        delegate.hideIndicator()
        requestPurchaseCoinResult(PurchaseResult.FAILED)
        delegate.showPurchaseErrorDialog(purchaseError.getMessage(), purchaseError.buildCode())

        // Clearing the field ends the coin flow for isPaymentProcessing.
        coinPurchase = null
    }

    override fun errorOnPrepareSubscription(purchaseError: ErrorInfo) {
        Log.e("[Billing]error prepare subscription")
        sendFAPurchaseSubscFailed(purchaseError)
        sendAdEventPurchaseSubscFailed()

        val delegate = this.storePresenterPurchaseDelegate.get() ?: return

        delegate.hideIndicator()
        delegate.showPurchaseErrorDialog(purchaseError.getMessage(), purchaseError.buildCode())

        animeSubscription = null
    }

    /**
     * Unlike the prepare and receipt-verify errors, a payment error forwards FAILED but shows no
     * dialog.
     */
    override fun errorOnPurchaseCoin(coinId: String, purchaseError: ErrorInfo) {
        Log.e("[Billing]error purchase payment coin")
        sendFAPurchaseCoinFailed(coinId, purchaseError)

        val delegate = this.storePresenterPurchaseDelegate.get() ?: return

        delegate.hideIndicator()
        requestPurchaseCoinResult(PurchaseResult.FAILED)

        coinPurchase = null

    }

    override fun errorOnPurchaseSubscRestore(purchaseError: ErrorInfo) {
        Log.e("[Billing]error purchase subscRestore")
        sendFARestoreSubscFailed(purchaseError)
        sendAdEventRestoreSubscFailed()

        val delegate = this.storePresenterPurchaseDelegate.get() ?: return

        delegate.hideIndicator()
        delegate.showPurchaseErrorDialog(purchaseError.getMessage(), purchaseError.buildCode())

        animeSubscriptionRestore = null

    }

    /**
     * A failed subscription payment only hides the indicator; unlike errorOnPrepareSubscription,
     * it shows no dialog.
     */
    override fun errorOnPurchaseSubscription(purchaseError: ErrorInfo) {
        Log.e("[Billing]error purchase subscription")
        sendFAPurchaseSubscFailed(purchaseError)
        sendAdEventPurchaseSubscFailed()

        val delegate = this.storePresenterPurchaseDelegate.get() ?: return

        delegate.hideIndicator()

        animeSubscription = null
    }

    /**
     * A coin receipt-verify failure sends no analytics or advertisement event, only the FAILED
     * result and the dialog.
     */
    override fun errorOnReceiptVerifyCoin(purchaseError: ErrorInfo) {
        Log.e("[Billing]error receipt verify coin")

        val delegate = this.storePresenterPurchaseDelegate.get() ?: return

        delegate.hideIndicator()
        requestPurchaseCoinResult(PurchaseResult.FAILED)
        delegate.showPurchaseErrorDialog(purchaseError.getMessage(), purchaseError.buildCode())

        coinPurchase = null
    }

    override fun errorOnReceiptVerifySubscRestore(purchaseError: ErrorInfo) {
        Log.e("[Billing]error receipt verify subscRestore")
        sendAdEventRestoreSubscFailed()

        val delegate = this.storePresenterPurchaseDelegate.get() ?: return

        delegate.hideIndicator()
        delegate.showPurchaseErrorDialog(purchaseError.getMessage(), purchaseError.buildCode())

        animeSubscriptionRestore = null
    }

    override fun errorOnReceiptVerifySubscription(purchaseError: ErrorInfo) {
        Log.e("[Billing]error receipt verify subscription")
        sendAdEventPurchaseSubscFailed()
        val delegate = this.storePresenterPurchaseDelegate.get() ?: return

        delegate.hideIndicator()
        delegate.showPurchaseErrorDialog(purchaseError.getMessage(), purchaseError.buildCode())

        animeSubscription = null
    }

    /**
     * This callback and interruptSubscriptionSuccessPayment both end the restore flow by clearing
     * animeSubscriptionRestore.
     */
    override fun interruptSubscriptionErrorReceiptVerify(error: ErrorInfo) {
        sendAdEventPurchaseSubscFailed()

        val delegate = this.storePresenterPurchaseDelegate.get() ?: return

        delegate.hideIndicator()
        delegate.showPurchaseErrorDialog(error.getMessage(), error.buildCode())

        animeSubscriptionRestore = null
    }

    /**
     * The success dialog appears only when a URL is supplied; with null, the indicator is just
     * hidden.
     */
    override fun interruptSubscriptionSuccessPayment(url: URL?) {

        val delegate = this.storePresenterPurchaseDelegate.get() ?: return

        delegate.hideIndicator()
        url?.let {
            delegate.showRestoreSuccessDialog(it)
        }
        animeSubscriptionRestore = null
    }

    /**
     * All three fields are checked together, so while a coin purchase is waiting for its callback,
     * a caller about to start a subscription also sees true.
     */
    fun isPaymentProcessing(): Boolean {
        val inAnimeSubscription = animeSubscription != null
        val inCoinPurchasing = coinPurchase != null
        val inAnimeSubscriptionRestore = animeSubscriptionRestore != null
        return inAnimeSubscription || inCoinPurchasing || inAnimeSubscriptionRestore
    }

    fun purchaseCoin(coinId: String, activity: Activity) {
        Log.i("[Billing]start coin purchase")
        // Assigning before launching matters: if a callback ran during launchPurchase and cleared
        // the field, assigning afterwards would leave a finished flow marked as processing.
        val coinPurchase = CoinPurchase(this, coinId)
        this.coinPurchase = coinPurchase
        coinPurchase.launchPurchase(activity)
    }

    fun subscribe(activity: Activity) {
        Log.i("[Billing]start subscription")
        val animeSubscription = SubscriptionBillingListener(this)
        this.animeSubscription = animeSubscription
        animeSubscription.launchSubscribe(activity)
    }

    fun subscribeRestore(activity: Activity) {
        Log.i("[Billing]start subscriptionRestore")
        val animeSubscriptionRestore = SubscriptionRestorePresenter(this)
        this.animeSubscriptionRestore = animeSubscriptionRestore
        // The restore flow starts through bindActivity rather than through a launch method.
        animeSubscriptionRestore.bindActivity(activity)
    }

    override fun successCoinPurchase() {
        Log.i("[Billing]success coin purchase")

        val delegate = this.storePresenterPurchaseDelegate.get() ?: return

        delegate.hideIndicator()
        // On success, the delegate refreshes the coin display before SUCCESS is forwarded.
        delegate.updatePurchaseCoin()
        requestPurchaseCoinResult(PurchaseResult.SUCCESS)

        coinPurchase = null
    }

    override fun successSubscRestore(url: URL?) {
        Log.i("[Billing]success subscRestore")

        val delegate = this.storePresenterPurchaseDelegate.get() ?: return

        delegate.hideIndicator()
        url?.let {
            delegate.showRestoreSuccessDialog(it)
        }

        animeSubscriptionRestore = null
    }

    /**
     * A subscription success hands its URL to loadChangeTypeUrl instead of showing a dialog,
     * unlike a restore success.
     */
    override fun successSubscription(url: URL?) {
        Log.i("[Billing]success subscription")

        val delegate = this.storePresenterPurchaseDelegate.get() ?: return
        delegate.hideIndicator()
        url?.let {
            delegate.loadChangeTypeUrl(it)
        }

        animeSubscription = null
    }
}
