package unnamed

/** Whether a series (title) has a volume on sale now. */
enum class SaleStatus {
    ON_SALE,
    NOT_ON_SALE
}
