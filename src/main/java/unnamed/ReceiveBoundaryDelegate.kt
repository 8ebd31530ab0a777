package unnamed

/**
 * The billing side of a verification: acknowledges a verified receipt and ends the connection.
 */
interface ReceiveBoundaryDelegate {
    fun receiveReceipt(animeReceiptData: PurchaseData)

    fun finish()
}
