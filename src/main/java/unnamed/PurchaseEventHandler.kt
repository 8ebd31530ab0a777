package unnamed

import java.net.URL

/**
 * The outcome of receipt verification, as PurchaseCallbackForwarder reports it for coins,
 * subscriptions and restores.
 */
interface PurchaseEventHandler {
    fun onCoinPurchaseSucceeded(coinId: String)

    fun onCoinPurchaseFailed(coinId: String, error: ErrorInfo)

    fun onSubscriptionSucceeded(url: URL?)

    fun onSubscriptionFailed(error: ErrorInfo)

    fun onRestoreSucceeded(url: URL)

    fun onRestoreFailed(error: ErrorInfo)
}
