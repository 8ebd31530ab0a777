package unnamed

/**
 * What a coin purchase started through PurchaseFlowDispatcher hears back: onStatus for the Play
 * purchase result, onCode for a failure while preparing, then success or a verification error.
 */
interface BillingStateListener {
    fun onStatus(i: Int)

    fun onCode(i: Int)

    fun onPurchaseSuccess()

    fun onError(error: ErrorInfo)
}
