/*
 * Carries one volume as the library list parses it and turns it into a BookRecord for the local
 * store. Two values are computed on each read rather than stored: purchaseState from the two
 * ownership fields, and downloadId, which is the content id only when the volume is archived.
 * toRecord passes each server field through by name and supplies the four download columns itself,
 * with both statuses at NO_DOWNLOAD and both error codes empty. A record made from an entry
 * therefore starts with no download or error state for either the volume or its free volume.
 */
package unnamed

/**
 * One volume of the server's library list (get-volume-list-library-all), as VolumeJsonParser reads
 * it. The fields are those of BookRecord that the server sends; the download fields are local only.
 */
class BookEntry(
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
    val publishedDate: String,
    val archiveStatus: ArchiveStatus
) {
    /**
     * Derived on each read by PurchaseState.from from both the volume's own ownership state and
     * its free volume's, so neither field decides it alone and the entry keeps no purchase value
     * that could drift out of step with them. toRecord hands both ownership fields to the record
     * unchanged rather than this combined value.
     */
    val purchaseState: PurchaseState
        get() = PurchaseState.from(purchaseHaveStatus, freeVolumePurchaseHaveStatus)

    /** An archived volume's download is deleted on sync (DownloadListSynchronizer); else null. */
    val downloadId: String?
        get() = contentId.takeIf { archiveStatus == ArchiveStatus.ARCHIVED }

    /** The record to store: nothing of it is downloaded yet. */
    fun toRecord(): BookRecord = BookRecord(
        contentId = contentId,
        freeVolumeId = freeVolumeId,
        titleId = titleId,
        freeVolumeTitleId = freeVolumeTitleId,
        bookTitle = bookTitle,
        bookTitleKana = bookTitleKana,
        bookVolumeTitle = bookVolumeTitle,
        volumeNumber = volumeNumber,
        episodeName = episodeName,
        episodeNumber = episodeNumber,
        thumbnailUrl = thumbnailUrl,
        bookThumbnailFilePath = bookThumbnailFilePath,
        purchaseHaveStatus = purchaseHaveStatus,
        freeVolumePurchaseHaveStatus = freeVolumePurchaseHaveStatus,
        bookReadingCompleted = bookReadingCompleted,
        bookSetting = bookSetting,
        setPosition = setPosition,
        setPositionUpdateAt = setPositionUpdateAt,
        displayFlag = displayFlag,
        purchaseDateAt = purchaseDateAt,
        displayLimitAt = displayLimitAt,
        freeVolumeEndTime = freeVolumeEndTime,
        bookIntroductionTextShort = bookIntroductionTextShort,
        bookIntroductionTextLong = bookIntroductionTextLong,
        downloadStatus = DownloadStatus.NO_DOWNLOAD,
        freeVolumeDownloadStatus = DownloadStatus.NO_DOWNLOAD,
        downloadErrorCode = "",
        freeVolumeDownloadErrorCode = "",
        nextContentId = nextContentId,
        previousContentId = previousContentId,
        contentDataType = contentDataType,
        seriesSalesUrl = seriesSalesUrl,
        volumeDetailUrlVol = volumeDetailUrlVol,
        endOfSalesFlag = endOfSalesFlag,
        newBookState = newBookState,
        endTime = endTime,
        saleState = saleState,
        saleEndTime = saleEndTime,
        lastReadUnixtime = lastReadUnixtime,
        preOrdering = preOrdering,
        bookReserved = bookReserved,
        publishedDate = publishedDate
    )
}
