package unnamed

/**
 * The user's manga coin balance (the "coin_android" point of the point API); null when unknown.
 */
class MangaCoinInfo(val amount: Int?) {
    val balance: Int?
        get() = amount

    /** Digits grouped by the default locale, as [DpointBalance.getFormattedBalance]. */
    val formattedBalance: String
        get() = amount?.let { String.format("%,d", it) } ?: ""

    companion object {
        /** The callback runs once; with a null balance when the request fails. */
        fun fetch(callback: (MangaCoinInfo) -> Unit) {
            PointRepository().requestPoint({ callback(it) }, { callback(MangaCoinInfo(null)) })
        }
    }
}
