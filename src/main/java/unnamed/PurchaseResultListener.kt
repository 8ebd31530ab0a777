package unnamed

import java.net.URL

/**
 * Receives the result of restoring an acknowledged subscription (ActiveSubscriptionVerifier).
 */
interface PurchaseResultListener {
    fun onRestoreSucceeded(url: URL)

    fun onRestoreFailed(purchaseError: ErrorInfo)
}
