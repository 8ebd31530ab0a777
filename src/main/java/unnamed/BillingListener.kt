package unnamed

import java.net.URL

/**
 * What a subscription purchase started through PurchaseFlowDispatcher hears back.
 */
interface BillingListener {
    fun onPurchaseError(i: Int)

    fun onPrepareError(i: Int)

    fun onReceiptVerifyError(error: ErrorInfo)

    fun onSubscriptionSuccess(url: URL)
}
