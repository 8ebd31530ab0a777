package unnamed

import android.app.Activity
import com.ixvano.android.danimeapp.R

/**
 * Buys one manga coin item ("inapp") through Play Billing and reports each outcome to the
 * listener (StorePresenterPurchase).
 */
class CoinPurchase(listener: CoinPurchaseListener, private val coinId: String) : BillingStateListener {

    interface CoinPurchaseListener {
        fun errorOnPrepareCoin(coinId: String, purchaseError: ErrorInfo)
        fun errorOnPurchaseCoin(coinId: String, purchaseError: ErrorInfo)
        fun errorOnReceiptVerifyCoin(purchaseError: ErrorInfo)
        fun successCoinPurchase()
    }

    private val listenerRef = java.lang.ref.WeakReference(listener)
    /** Kept here so the dispatcher (held weakly by nothing else) lives as long as the purchase. */
    private val dispatcher = PurchaseFlowDispatcher(this)

    fun launchPurchase(activity: Activity) {
        dispatcher.startPurchase(coinId, PRODUCT_TYPE, activity)
    }

    override fun onStatus(i: Int) {
        listenerRef.get()?.errorOnPurchaseCoin(
            coinId,
            ErrorInfo(BillingErrorType.BillingError, BillingErrorStage.CoinPurchasedError, i, R.string.dialog_message_error_coin_error)
        )
    }

    override fun onCode(i: Int) {
        listenerRef.get()?.errorOnPrepareCoin(
            coinId,
            ErrorInfo(BillingErrorType.BillingError, BillingErrorStage.CoinPrepareError, i, R.string.dialog_message_error_coin_error)
        )
    }

    override fun onPurchaseSuccess() {
        listenerRef.get()?.successCoinPurchase()
    }

    override fun onError(error: ErrorInfo) {
        listenerRef.get()?.errorOnReceiptVerifyCoin(error)
    }

    companion object {
        const val PRODUCT_TYPE = "inapp"
    }
}
