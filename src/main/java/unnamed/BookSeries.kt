package unnamed

import com.ixvano.android.danimeapp.book.library.BookLibrary2

/** The volumes of one series (title) in the book library, in library order. */
class BookSeries(var contents: List<ContentInfo2>) {

    /** The series' title id, from its first volume. */
    val seriesId: String
        get() = contents.firstOrNull()?.titleId ?: ""

    /** The same id as seriesId. */
    val titleId: String
        get() = seriesId

    /** The series' sales page (the series settings' sales page button opens it). */
    val title: String
        get() = contents.firstOrNull()?.seriesSalesUrl ?: ""

    /** The series' title as shown on its list. */
    val seriesTitle: String
        get() = contents.firstOrNull()?.titleName ?: ""

    /** The volumes the user owns (paid or free volume), which can be selected for download or reading. */
    val selectableContents: Array<ContentInfo2>
        get() = contents.filter { it.purchaseState != PurchaseState.NOPURCHASE }.toTypedArray()

    /** ON_SALE when any volume is on sale now. */
    val saleStatus: SaleStatus
        get() = if (contents.any { it.saleDisplayStatus.isOnSale }) SaleStatus.ON_SALE else SaleStatus.NOT_ON_SALE

    /** Adds the volume, replacing one with the same content id in its place. */
    fun addContent(content: ContentInfo2) {
        contents = if (matchesContentId(content.contentId)) {
            contents.map { if (it.contentId == content.contentId) content else it }
        } else {
            contents + content
        }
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

    // The series cell (BookSeriesBlockAdapter): read state, count and cover of the owned volumes, badges.

    private val summary: BookContentsSummary
        get() = BookContentsSummary(contents)

    /** The id naming the cover's cache folder: the last owned volume (by number) that has a cover. */
    val thumbnailUrl: String?
        get() = summary.lastVolumeName

    /** That volume's cover. */
    val contentsDetail: BookContentsDetail?
        get() = summary.lastPurchase

    /** How many volumes are owned. */
    val volumeCount: Token
        get() = summary.count

    val readStatus: ReadStatus2
        get() = summary.readState

    /** A volume is queued or downloading: the cell shows the indicator that cancels the series' downloads. */
    val isDownloadable: Boolean
        get() = contents.any { it.isDownloading() }

    /** A volume's download failed: the cell shows the mark that retries them. */
    val isDownloadFailed: Boolean
        get() = contents.any { it.isDownloadFailed() }

    /**
     * The badge: a reservation first, then a new volume not bought yet, then an unbought volume
     * after the last owned one.
     */
    val purchaseStatus: PurchaseStatus
        get() {
            val lastOwned = contents.filter { it.purchaseState != PurchaseState.NOPURCHASE }.maxOfOrNull { it.volumeNumber }
            return when {
                contents.any { it.reservationDisplayStatus == ReservationStatus.RESERVED } -> PurchaseStatus.RESERVED
                contents.any { it.reservationDisplayStatus == ReservationStatus.RESERVABLE } -> PurchaseStatus.RESERVABLE
                contents.any { it.isPreviewable } -> PurchaseStatus.UN_PURCHASE_NEW_CONTENT
                lastOwned != null && contents.any { it.purchaseState == PurchaseState.NOPURCHASE && it.volumeNumber > lastOwned } ->
                    PurchaseStatus.UN_PURCHASE_LATEST_VOLUME
                else -> PurchaseStatus.NONE
            }
        }

    companion object {
        /** The library's volumes as series, one a title, in library order. */
        @JvmStatic
        fun fromLibrary(library: BookLibrary2): List<BookSeries> =
            library.books.groupBy { it.titleId }.values.map { volumes -> BookSeries(volumes.map { ContentInfo2.fromDownloadData(it) }) }
    }
}
