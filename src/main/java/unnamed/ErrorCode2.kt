package unnamed

/**
 * The number after the dash in a billing error code (see [ErrorInfo.buildCode]). The data errors
 * share their numbers with [ErrorReason]; the billing steps use 2001 and up, clear of the raw Play
 * response codes that showPurchaseResult passes on and of the HTTP status codes.
 */
enum class ErrorCode2(val code: Int) {
    InvalidUrl(ErrorReason.InvalidUrl.value),
    InvalidJson(ErrorReason.InvalidJson.value),
    EmptyJsonParameter(ErrorReason.EmptyJsonParameter.value),
    EmptyData(ErrorReason.EmptyData.value),
    PlatformConnectionFailed(2001),
    PlatformConnectionDisconnected(2002),
    PurchaseItemGetFailed(2003),
    PurchaseItemListIsEmpty(2004),
    PurchaseItemNotExist(2005),
    BillingFlowParamsBuildFailed(2006),
    PurchasedItemListNotExist(2007),
    PurchaseRestoreItemListNotExist(2008),
    ReceiptItemNotPurchased(2009),
    ReceiptServerAuthenticationFailed(2010),
    ReceiptAlreadyVerified(2011),
    ReceiptVerifiedNotifyFailed(2012),
    ReceiptVerifiedForRestoreError(2013),
    InvalidChangeTypeUrl(2014),
    CoinPurchaseRequestError(2015);

    /** The code as a PurchaseView reports it. */
    fun toPurchaseErrorCode(): Int = code
}
