package com.ixvano.android.danimeapp.book.library

import unnamed.ArchiveStatus
import unnamed.BookEntry
import unnamed.BookRecord
import unnamed.DaniMeError
import unnamed.DownloadStatus
import unnamed.PreOrderState
import unnamed.ProgressLoader
import unnamed.ReadStatus2
import unnamed.ReservationState
import unnamed.SalesFlag

/**
 * 書籍一覧情報取得結果コールバック
 */
typealias SuccessCallbackType = (BookLibraryInfoResult) -> Unit

/**
 * 書籍一覧情報取得中のエラーコールバック
 */
typealias ErrorCallbackType = (DaniMeError) -> Unit

/**
 * 書籍一覧（BookLibrary）の取得結果と進捗情報を保持するラッパー
 * - 取得済みデータ
 * - 件数 total（null可）
 * - 進捗情報（[ProgressLoader.ProgressInfo]）
 */
class BookLibraryInfoResult(
    private val bookLibraryInformationData: List<BookEntry>,
    private val total: Int?,
    private val progressInfo: ProgressLoader.ProgressInfo
) {
    /**
     * 現在取得済みの蔵書リストを返す。
     * @return BookLibraryData
     */
    fun getBookInformationList(): List<BookEntry> = bookLibraryInformationData

    /**
     * 現時点での進捗状況を返す。
     *
     * @return ProgressLoader.ProgressInfo 現在までの取得状況
     */
    fun getProgressInfo(): ProgressLoader.ProgressInfo = progressInfo
    /**
     * Returned exactly as the loader supplied it, and may be null.
     */
    fun getTotal(): Int? = total

    // BookEntry のリストを表示用の BookRecord に変換する
    private fun convertToItems(list: List<BookEntry>): List<BookRecord> {
        // Fields that BookEntry does not supply get fixed values: empty strings, authorId 0 and
        // NO_DOWNLOAD for both download statuses. A null publishedAt becomes an empty string. Keep
        // this mapping identical to toItems.
        val items = mutableListOf<BookRecord>()
        for (data in list) {
            items.add(
                BookRecord(
                    publishedAt = data.getPublishedAt()?.toString() ?: "",
                    contentId = data.getContentId(),
                    freeVolumeId = data.getFreeVolumeId(),
                    titleId = data.getTitleId(),
                    freeVolumeTitleId = data.getFreeVolumeTitleId(),
                    titleName = data.getBookTitle(),
                    titleReadingNameHl = data.getBookTitleKana(),
                    volumeName = data.getBookVolumeTitle(),
                    volumeNumber = data.getVolumeNumber(),
                    intro = "",
                    authorId = 0,
                    author = "",
                    purchaseStatus = data.getPurchaseStatus(),
                    freeVolumePurchaseStatus = data.getFreeVolumePurchaseStatus(),
                    readStatus = ReadStatus2.from(data.getReadStatus()),
                    purchaseSiteId = "",
                    episodeTitle = data.getEpisodeName(),
                    episodeTitleReadingNameHl = "",
                    episodeNumber = data.getEpisodeNumber(),
                    episodeStatus = data.getDisplayFlag(),
                    bookThumbnail = data.getBookThumbnailFilePath(),
                    bookSubThumbnail = data.getThumbnailUrl(),
                    catchphrase = "",
                    outLine = data.getBookIntroductionTextLong(),
                    downloadStatus = DownloadStatus.NO_DOWNLOAD,
                    freeVolumeDownloadStatus = DownloadStatus.NO_DOWNLOAD,
                    overallRating = "",
                    webSales = "",
                    nextVolumeId = data.getNextContentId(),
                    previousVolumeId = data.getPreviousContentId(),
                    releaseDate = data.getContentDataType(),
                    releaseCycle = data.getSeriesSalesUrl(),
                    volumeReleaseStatus = data.getVolumeDetailUrl(),
                    bookPurchaseStatus = SalesFlag.from(data.getEndOfSalesFlag()),
                    newBookState = data.getNewBookState(),
                    bookSetting = data.getBookSetting(),
                    saleState = data.getSaleState(),
                    downloadErrorCode = data.getDownloadErrorCode(),
                    downloadErrorMessage = data.getDownloadErrorMessage(),
                    preOrdering = PreOrderState.from(data.getPreOrdering()),
                    reservationState = ReservationState.from(data.getReservationState()),
                    displayLimitAt = data.getDisplayLimitAt(),
                )
            )
        }
        return items
    }

    /**
     * Applies the same mapping as convertToItems to every held entry. A field change must be made
     * in both places, or the two outputs will differ.
     */
    fun toItems(): List<BookRecord> {
        val items = mutableListOf<BookRecord>()
        for (data in this.bookLibraryInformationData) {
            items.add(
                BookRecord(
                    publishedAt = data.getPublishedAt()?.toString() ?:"",
                    contentId = data.getContentId(),
                    freeVolumeId = data.getFreeVolumeId(),
                    titleId = data.getTitleId(),
                    freeVolumeTitleId = data.getFreeVolumeTitleId(),
                    titleName = data.getBookTitle(),
                    titleReadingNameHl = data.getBookTitleKana(),
                    volumeName = data.getBookVolumeTitle(),
                    volumeNumber = data.getVolumeNumber(),
                    intro = "",
                    authorId = 0,
                    author = "",
                    purchaseStatus = data.getPurchaseStatus(),
                    freeVolumePurchaseStatus = data.getFreeVolumePurchaseStatus(),
                    readStatus = ReadStatus2.from(data.getReadStatus()),
                    purchaseSiteId = "",
                    episodeTitle = data.getEpisodeName(),
                    episodeTitleReadingNameHl ="",
                    episodeNumber = data.getEpisodeNumber(),
                    episodeStatus = data.getDisplayFlag(),
                    bookThumbnail = data.getBookThumbnailFilePath(),
                    bookSubThumbnail = data.getThumbnailUrl(),
                    catchphrase = "",
                    outLine =data.getBookIntroductionTextLong(),
                    downloadStatus = DownloadStatus.NO_DOWNLOAD,
                    freeVolumeDownloadStatus = DownloadStatus.NO_DOWNLOAD,
                    overallRating ="",
                    webSales ="",
                    nextVolumeId = data.getNextContentId(),
                    previousVolumeId = data.getPreviousContentId(),
                    releaseDate = data.getContentDataType(),
                    releaseCycle = data.getSeriesSalesUrl(),
                    volumeReleaseStatus = data.getVolumeDetailUrl(),
                    bookPurchaseStatus = SalesFlag.from(data.getEndOfSalesFlag()),
                    newBookState = data.getNewBookState(),
                    bookSetting = data.getBookSetting(),
                    saleState = data.getSaleState(),
                    downloadErrorCode = data.getDownloadErrorCode(),
                    downloadErrorMessage = data.getDownloadErrorMessage(),
                    preOrdering = PreOrderState.from(data.getPreOrdering()),
                    reservationState = ReservationState.from(data.getReservationState()),
                    displayLimitAt = data.getDisplayLimitAt(),
                ))
        }
        return items
    }

    /**
     * アーカイブ済みの書籍とそれ以外の書籍に分けて表示用クラスに変換する
     * @return Pair<List<BookRecord>, List<BookRecord>> the first being books, the second being archives
     */
    fun partitionByArchived(): Pair<List<BookRecord>, List<BookRecord>> {
        // Each list keeps the original order. Any status other than ARCHIVED goes to the book
        // list.
        val bookList = mutableListOf<BookEntry>()
        val archivedList = mutableListOf<BookEntry>()
        for (data in bookLibraryInformationData) {
            if (data.getArchiveStatus() == ArchiveStatus.ARCHIVED) {
                archivedList.add(data)
            } else {
                bookList.add(data)
            }
        }
        val items = this.convertToItems(bookList)
        val archiveItems = this.convertToItems(archivedList)
        // The first list holds the non-archived books and the second the archived ones. An empty
        // source gives two empty lists.
        return Pair(items.toList(),archiveItems)
    }

    /**
     * Each fetch creates its own ProgressLoader, so concurrent fetches do not share loader state.
     * A null progress is passed to the loader unchanged.
     */
    companion object BookLibraryFetcher {

        /**
         * [ProgressLoader] を用いて書籍一覧を取得し、結果をコールバックする。
         * - 成功時：結果を通知、失敗時：エラーを通知
         *
         * @param progress ProgressLoader.ProgressInfo? 進捗情報（null可）
         * @param successCallback SuccessCallbackType 成功時のデータ受け口
         * @param errorCallback ErrorCallbackType 失敗時のエラー受け口
         */
        fun fetchLibrary(
            progress: ProgressLoader.ProgressInfo?,
            successCallback: SuccessCallbackType,
            errorCallback: ErrorCallbackType
        ) {
            val progressLoader = ProgressLoader()
            progressLoader.load(
                progressInfo = progress,
                hashNext = { data, total, progressInfo ->
                    deliverResult(data, total, progressInfo, successCallback)
                },
                error = { deliverError(it, errorCallback) }
            )
        }

        /**
         * [ProgressLoader] を用いて書籍一覧を取得し、タイトルIDで絞り込んだ結果をコールバックする。
         * - 成功時：結果を通知、失敗時：エラーを通知
         *
         * @param titleId String 絞り込むタイトルID
         * @param progress ProgressLoader.ProgressInfo? 進捗情報（null可）
         * @param successCallback SuccessCallbackType 成功時のデータ受け口
         * @param errorCallback ErrorCallbackType 失敗時のエラー受け口
         */
        fun fetchLibraryForTitle(
            titleId: String,
            progress: ProgressLoader.ProgressInfo?,
            successCallback: SuccessCallbackType,
            errorCallback: ErrorCallbackType
        ) {
            val progressLoader = ProgressLoader()
            progressLoader.load(
                progressInfo = progress,
                hashNext = { data, total, progressInfo ->
                    deliverResultForTitle(titleId, data, total, progressInfo, successCallback)
                },
                error = { deliverErrorForTitle(it, errorCallback) }
            )
        }

        /* ---------- Impl ---------- */

        private fun deliverResult(
            bookLibraryInformationData: List<BookEntry>,
            total: Int?,
            progress: ProgressLoader.ProgressInfo,
            function: SuccessCallbackType
        ) {
            // The page is wrapped as received, with no filtering or copying of counts.
            function(BookLibraryInfoResult(bookLibraryInformationData, total, progress))
        }

        /**
         * Errors are forwarded unchanged to the caller's error callback.
         */
        private fun deliverError(
            it: DaniMeError,
            function: ErrorCallbackType
        ) = function(it)

        private fun deliverResultForTitle(
            titleId: String,
            bookLibraryInformationData: List<BookEntry>,
            total: Int?,
            progress: ProgressLoader.ProgressInfo,
            function: SuccessCallbackType
        ) {
            // Only entries whose titleId matches exactly are kept, but total and progress stay
            // unfiltered. For example, if 10 entries arrive and 3 match, the result holds 3
            // entries while getTotal still reports 10.
            val filtered = bookLibraryInformationData.filter { it.getTitleId() == titleId }.toList()
            function(BookLibraryInfoResult(filtered, total, progress))
        }

        /**
         * Errors pass through unchanged, the same as in deliverError.
         */
        private fun deliverErrorForTitle(
            it: DaniMeError,
            function: ErrorCallbackType
        ) = function(it)
    }
}
