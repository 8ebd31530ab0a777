package unnamed

/**
 * The book about to be opened for reading: its local row and the previous and next volumes that
 * the store also holds (null when it holds none), as the reading-info sources build the viewer's
 * BookViewInfo from them.
 */
class BookInfo2(
    val content: BookRecord,
    val previous: BookSideInfo?,
    val next: BookSideInfo?
) {
    val contentId: String
        get() = content.contentId

    /** The download state of the volume that is read (the free volume's when that is what is owned). */
    val downloadStatus: DownloadStatus
        get() = content.currentDownloadStatus

    /** The values the viewer opens the book with; [cdnUrl] is empty when the files are stored. */
    fun toViewInfo(cdnUrl: String, position: String): BookViewInfo {
        val dataType = content.contentType
        return BookViewInfo(
            bookId = content.readContentId,
            cdnUrl = cdnUrl,
            title = content.bookTitle,
            contentName = content.bookVolumeTitle,
            bookPreviousNextInfo = StatusHolder(previous?.contentId ?: "", next?.contentId ?: ""),
            bookReadPosition = PagePosition(position),
            dataType = dataType,
            contentType = if (dataType == ContentType.REFLOW) BookContentType.LIGHT_NOVEL else BookContentType.COMIC,
            titleId = content.titleId,
            thumbnailUrl = content.thumbnailUrl,
            expirationDisplayStatus = content.availability,
            descriptionLong = content.bookIntroductionTextLong,
            seriesSalesUrl = content.seriesSalesUrl,
            readEndInformation = ReadEndInformation(),
            saleDisplayStatus = SaleInfo.of(content.purchaseState, content.saleState, ContentMeta(content.saleEndTime))
        )
    }

    /** A neighbouring volume: its content id and its detail page. */
    class BookSideInfo(val contentId: String, val volumeDetailUrl: String)
}
