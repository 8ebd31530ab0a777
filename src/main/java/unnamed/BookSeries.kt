package unnamed

/** The volumes of one series (title) in the book library, in library order. */
class BookSeries(var contents: List<ContentInfo2>) {

    /** The series' title id, from its first volume. */
    val seriesId: String
        get() = contents.firstOrNull()?.titleId ?: ""

    /** The same id as seriesId. */
    val titleId: String
        get() = seriesId

    val title: String
        get() = contents.firstOrNull()?.titleName ?: ""

    /** The series' title as shown on its list, the same text as title. */
    val seriesTitle: String
        get() = title

    /** The volumes the user owns (paid or free volume), which can be selected for download or reading. */
    val selectableContents: Array<ContentInfo2>
        get() = contents.filter { it.purchaseState != PurchaseState.NOPURCHASE }.toTypedArray()

    /** ON_SALE when any volume is on sale now. */
    val saleStatus: SaleStatus
        get() = if (contents.any { it.saleDisplayStatus.isOnSale }) SaleStatus.ON_SALE else SaleStatus.NOT_ON_SALE

    /** Adds the volume, replacing one with the same content id. */
    fun addContent(content: ContentInfo2) {
        contents = contents.filter { it.contentId != content.contentId } + content
    }

    /** A series of the same title holding the given volumes. */
    fun withContents(newContents: List<ContentInfo2>): BookSeries = BookSeries(newContents)

    operator fun contains(contentId: String): Boolean = matchesContentId(contentId)

    /** The download requests of the volumes that can be downloaded now. */
    val summaries: List<ContentSummary>
        get() = contents.mapNotNull { it.createDownloadRequest() }

    fun hasBooks(): Boolean = contents.isNotEmpty()

    fun findContent(contentId: String): ContentInfo2? = contents.firstOrNull { it.contentId == contentId }

    fun matchesContentId(contentId: String): Boolean = findContent(contentId) != null

    /**
     * The badge of the series: a reserved volume counts first, then one that can be reserved (as
     * in ReservationStatus.from), then a new volume not bought (NEW and not purchased), then a
     * last volume not bought.
     */
    val purchaseStatus: PurchaseStatus
        get() = when {
            contents.any { it.reservationDisplayStatus == ReservationStatus.RESERVED } -> PurchaseStatus.RESERVED
            contents.any { it.reservationDisplayStatus == ReservationStatus.RESERVABLE } -> PurchaseStatus.RESERVABLE
            contents.any { it.isPreviewable } -> PurchaseStatus.UN_PURCHASE_NEW_CONTENT
            contents.maxByOrNull { it.volumeNumber }?.purchaseState == PurchaseState.NOPURCHASE ->
                PurchaseStatus.UN_PURCHASE_LATEST_VOLUME
            else -> PurchaseStatus.NONE
        }
}
