package unnamed

/**
 * The step of the billing flow that failed: the second part of a billing error code.
 */
enum class BillingErrorStage(val code: String) {
    SubscriptionPrepareError("01"),
    SubscriptionPurchasedError("02"),
    SubscriptionReceiptVerifiedError("03"),
    CoinPrepareError("11"),
    CoinPurchasedError("12"),
    CoinReceiptVerifiedError("13"),
    PurchaseRestoreError("21")
}
