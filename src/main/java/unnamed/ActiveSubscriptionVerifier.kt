package unnamed

/**
 * The auto-renewing subscription: a purchase not yet acknowledged has its receipt verified (and is
 * then acknowledged, see ReceiptVerifier); one already acknowledged is restored through the
 * purchase restore API, which gives the page to open.
 */
class ActiveSubscriptionVerifier(
    private val purchase: PurchaseData,
    private val delegate: PurchaseCallbackForwarder
) {

    fun verify() {
        if (!purchase.purchase.isAcknowledged) {
            ReceiptVerifier(purchase, delegate).verify()
            return
        }
        PurchaseRestoreApi(ReceiptPayload(purchase.originalJson, purchase.signature)).requestRestore(
            { result -> delegate.onRestoreSucceeded(result.changeTypeUri) },
            { error -> delegate.onRestoreFailed(error) }
        )
    }
}
