/*
 * Holds one book volume's catalogue, purchase, reading and download data for a title. Nearly every
 * field is read-only. The download status and the last reading position can change after the
 * object is built.
 */
package unnamed

/**
 * The rating is the only parameter with a default, 0.0f. A null bookId, subtitle, downloadedAt,
 * purchasedAt or rentalInfo means that value is absent.
 */
class BookVolume(
    val contentId: String,
    val paidVolumeId: String,
    val bookId: String?,
    val bookVolumeTitle: String,
    val titleId: String,
    val subtitle: String?,
    val titleName: String,
    val titleNameKana: String,
    val readStatus: ReadStatus2,
    val volumeNumber: Int,
    val thumbnailUrl: String,
    val purchaseState: PurchaseState,
    val progress: PageLimit,
    val downloadedAt: ContentMeta?,
    var downloadStatus: DownloadStatus,
    var lastPosition: String?,
    val expirationDisplayStatus: ContentState,
    val seriesSalesUrl: String,
    val volumeDetailSalesUrl: String,
    val purchasedAt: ContentMeta?,
    val descriptionLong: String,
    val nextContentId: String,
    val previousContentId: String,
    val rentalInfo: ContentType?,
    val endOfSalesFlag: SalesFlag,
    val newBookState: NewBookState,
    val endTime: String,
    val saleState: SaleState,
    val saleEndTime: ContentMeta,
    val lastReadDateAt: ContentMeta,
    val reservationDisplayStatus: ReservationStatus,
    val publicationDateDisplayStatus: PublicationDate,
    val rating: Float = 0.0f,
)
