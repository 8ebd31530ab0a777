package unnamed

/**
 * Verifies a purchase that is not the subscription (manga coins) with the point billing API and
 * reports it to the handler by product id: onError(id) on success, onResult(id, error) on failure
 * (the names PurchaseCallbackForwarder gives them).
 */
class OtherPurchaseVerifier(private val purchase: PurchaseData, private val handler: ResultHandler2) {

    fun verify() {
        val request = PurchaseRequestData(purchase.originalJson, purchase.signature, purchase.accountId)
        PointBillingVerifier(request).verify(
            { handler.onError(purchase.productId) },
            { error -> handler.onResult(purchase.productId, error) }
        )
    }
}
