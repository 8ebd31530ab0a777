package com.ixvano.android.danimeapp.book.library

import unnamed.ArchiveStatus
import unnamed.BookEntry
import unnamed.BookRecord
import unnamed.DaniMeError
import unnamed.ProgressLoader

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
    val total: Int?,
    val progressInfo: ProgressLoader.ProgressInfo
) {
    /**
     * 現在取得済みの蔵書リストを返す。
     * @return BookLibraryData
     */
    val bookInformationList: List<BookEntry> get() = bookLibraryInformationData

    // progressInfo: 現時点での進捗状況. total: the list's api_version as the loader supplied it, may be null.

    // BookEntry のリストを表示用の BookRecord に変換する
    private fun convertToItems(list: List<BookEntry>): List<BookRecord> {
        // BookEntry.toRecord gives the mapping (NO_DOWNLOAD for both download statuses), the same
        // as in toItems.
        val items = mutableListOf<BookRecord>()
        for (data in list) {
            items.add(data.toRecord())
        }
        return items
    }

    /**
     * Applies the same mapping as convertToItems to every held entry.
     */
    fun toItems(): List<BookRecord> {
        val items = mutableListOf<BookRecord>()
        for (data in this.bookLibraryInformationData) {
            items.add(data.toRecord())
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
            if (data.archiveStatus == ArchiveStatus.ARCHIVED) {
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
            val filtered = bookLibraryInformationData.filter { it.titleId == titleId }.toList()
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
