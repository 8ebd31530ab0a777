package unnamed

/**
 * Where BillingHelper and PurchaseBillingCoordinator report a flow that stops before any receipt:
 * showError for a failure while preparing (connection, product query, flow parameters),
 * showPurchaseResult for the Play purchase result or a restore that finds nothing.
 */
interface PurchaseView {
    fun showError(code: Int)

    fun showPurchaseResult(code: Int)
}
