/*
 * Holds one book's stored fields as raw strings and enums and derives reading, download and
 * availability state from them. Most of that state comes through purchaseState, which combines the
 * main and free-volume ownership statuses. The derived properties are recomputed on every read.
 * getDownloadSourceId compares this record with a server entry. mergeWith turns this record into a
 * BookContent and uses another record only to check whether the saved reading position moved.
 */
package unnamed

class BookRecord(
    val contentId: String,
    val freeVolumeId: String,
    val titleId: String,
    val freeVolumeTitleId: String,
    val bookTitle: String,
    val bookTitleKana: String,
    val bookVolumeTitle: String,
    val volumeNumber: Int,
    val episodeName: String,
    val episodeNumber: Int,
    val thumbnailUrl: String,
    val bookThumbnailFilePath: String,
    val purchaseHaveStatus: OwnershipState,
    val freeVolumePurchaseHaveStatus: OwnershipState,
    val bookReadingCompleted: ReadStatus2,
    val bookSetting: String?,
    val setPosition: String,
    val setPositionUpdateAt: String,
    val displayFlag: Int,
    val purchaseDateAt: String,
    val displayLimitAt: String,
    val freeVolumeEndTime: String,
    val bookIntroductionTextShort: String,
    val bookIntroductionTextLong: String,
    val downloadStatus: DownloadStatus,
    val freeVolumeDownloadStatus: DownloadStatus,
    val downloadErrorCode: String,
    val freeVolumeDownloadErrorCode: String,
    val nextContentId: String,
    val previousContentId: String,
    val contentDataType: String,
    val seriesSalesUrl: String,
    val volumeDetailUrlVol: String,
    val endOfSalesFlag: SalesFlag,
    val newBookState: NewBookState,
    val endTime: String,
    val saleState: SaleState,
    val saleEndTime: String,
    val lastReadUnixtime: String,
    val preOrdering: PreOrderState,
    val bookReserved: ReservationState,
    val publishedDate: String
) {
    // A free volume reader reads the free volume when one exists, otherwise the content itself
    val readContentId: String get() = contentId.takeIf { purchaseState == PurchaseState.PURCHASED || purchaseState == PurchaseState.NOPURCHASE } ?: freeVolumeId.takeIf { it.isNotEmpty() } ?: contentId

    /**
     * Parsed from the contentDataType string on each read.
     */
    val contentType: ContentType
        get() = ContentType.from(contentDataType)
        
    /**
     * Both time strings are wrapped in ContentMeta and combined with purchaseState, so
     * availability depends on ownership as well as on the display limit and the free-volume end
     * time.
     */
    val availability: ContentState
        get() {
            val displayLimit = ContentMeta(displayLimitAt)
            val freeVolumeEnd = ContentMeta(freeVolumeEndTime)
            return ContentState.from(purchaseState, displayLimit, freeVolumeEnd)
        }
        
    /**
     * readContentId, availability, both current download properties and getDownloadSourceId all
     * branch on this value.
     */
    val purchaseState: PurchaseState
        get() = PurchaseState.from(purchaseHaveStatus, freeVolumePurchaseHaveStatus)
        
    val publishedAt: PublicationDate
        get() = PublicationDate.from(ContentMeta(publishedDate))
        
    /**
     * When the state is FREE_VOLUME_PURCHASED, the free-volume status and error code are reported;
     * every other state uses the main ones.
     */
    val currentDownloadStatus: DownloadStatus
        get() = if (purchaseState == PurchaseState.FREE_VOLUME_PURCHASED) freeVolumeDownloadStatus else downloadStatus
        
    val currentDownloadErrorCode: String
        get() = if (purchaseState == PurchaseState.FREE_VOLUME_PURCHASED) freeVolumeDownloadErrorCode else downloadErrorCode
        
    val reservationState: ReservationStatus
        get() = ReservationStatus.from(preOrdering, bookReserved)
        
    /**
     * Returns freeVolumeId only when this record is FREE_VOLUME_PURCHASED, its free-volume
     * download status is not NO_DOWNLOAD, and the server entry either reports PURCHASED or carries
     * a different freeVolumeId; otherwise it returns null. For example, a downloaded free volume
     * whose server entry is now PURCHASED yields freeVolumeId.
     */
    fun getDownloadSourceId(serverData: BookEntry): String? {
        return if (purchaseState == PurchaseState.FREE_VOLUME_PURCHASED && currentDownloadStatus != DownloadStatus.NO_DOWNLOAD &&
            (serverData.purchaseState == PurchaseState.PURCHASED || freeVolumeId != serverData.freeVolumeId)) {
            freeVolumeId
        } else null
    }
    
    /**
     * The other record's saved position, keyed by its readContentId and update time, is checked
     * against this record's setPosition, and a change is reported under this record's contentId.
     * The result is built from this record alone: displayFlag becomes setNumber, and the episode
     * fields, thumbnail file path, bookSetting, setPositionUpdateAt and download status and error
     * fields are not carried over.
     */
    fun mergeWith(databaseData: BookRecord): BookContent {
        val localPosition = ReadingPositionRecord(databaseData.readContentId, databaseData.setPosition, ContentMeta(databaseData.setPositionUpdateAt))
        if (localPosition.isPositionChanged(setPosition)) {
            ReadingInfoManager.getInstance().onPositionChanged(contentId)
        }
        return BookContent(
            contentId = contentId,
            freeVolumeId = freeVolumeId,
            titleId = titleId,
            freeVolumeTitleId = freeVolumeTitleId,
            bookTitle = bookTitle,
            bookTitleKana = bookTitleKana,
            bookVolumeTitle = bookVolumeTitle,
            volumeNumber = volumeNumber,
            thumbnailUrl = thumbnailUrl,
            purchaseHaveStatus = purchaseHaveStatus,
            freeVolumePurchaseHaveStatus = freeVolumePurchaseHaveStatus,
            bookReadingCompleted = bookReadingCompleted,
            setPosition = setPosition,
            setNumber = displayFlag,
            purchaseDateAt = purchaseDateAt,
            displayLimitAt = displayLimitAt,
            bookIntroductionTextShort = bookIntroductionTextShort,
            bookIntroductionTextLong = bookIntroductionTextLong,
            nextContentId = nextContentId,
            previousContentId = previousContentId,
            contentDataType = contentDataType,
            seriesSalesUrl = seriesSalesUrl,
            volumeDetailUrlVol = volumeDetailUrlVol,
            endOfSalesFlag = endOfSalesFlag,
            newBookState = newBookState,
            endTime = endTime,
            freeVolumeEndTime = freeVolumeEndTime,
            saleState = saleState,
            saleEndTime = saleEndTime,
            lastReadUnixTime = lastReadUnixtime,
            preOrdering = preOrdering,
            bookReserved = bookReserved,
            publishedDate = publishedDate
        )
    }
}
