package unnamed

import java.net.URL

/**
 * Receives the result of a subscription receipt check (ReceiptVerifier).
 */
interface ReceiptDelegate {
    fun onReceiptLoaded(url: URL?, animeReceiptData: PurchaseData)

    fun onSubscriptionFailed(purchaseError: ErrorInfo)
}
