package unnamed

/** What a series (title) offers to buy or reserve, shown as a badge on its library cell. */
enum class PurchaseStatus {
    NONE,
    UN_PURCHASE_NEW_CONTENT,
    UN_PURCHASE_LATEST_VOLUME,
    RESERVABLE,
    RESERVED
}
