package unnamed

/**
 * The outcome of a coin purchase as the store page is told it (see [PurchaseResultSender]).
 */
enum class PurchaseResult(val value: String) {
    SUCCESS("success"),
    FAILED("failed")
}
