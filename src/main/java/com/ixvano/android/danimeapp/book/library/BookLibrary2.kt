/*
 * Holds an in-memory list of book volumes built from a title repository, and provides companion
 * functions that load that list from the local database or sync it with server data page by page.
 * fetchLibrary asks requestServerInfo for a page, and requestServerInfo starts over if
 * ApiVersionRenewer reports a change. Each page is written through syncLibrary and initDatabase,
 * and while progressInfo is not completed the next page is requested with that progress. After the
 * last page, the library is read back from the database. Fetch failures fall back to the stored
 * library, and database failures are tracked and reported as an InvalidDatabase DaniMeError.
 * Instance methods look up volumes by paidVolumeId or titleId and apply partial updates under a
 * lock.
 */
package com.ixvano.android.danimeapp.book.library

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import unnamed.AnimationSettings
import unnamed.ApiVersionRenewer
import unnamed.BookArchiveManager
import unnamed.BookContentUpdate
import unnamed.BookContentsStore
import unnamed.BookLibraryUpdateDate
import unnamed.BookRecord
import unnamed.BookVolume
import unnamed.ContentInfo2
import unnamed.ContentMeta
import unnamed.DaniMeError
import unnamed.DownloadStatus
import unnamed.ErrorCategory
import unnamed.ErrorCategory2
import unnamed.ErrorReason
import unnamed.ProgressLoader
import unnamed.NewBookDetector
import unnamed.PageLimit
import unnamed.ReservationStatus
import unnamed.TitleRepository

/**
 * The volume list is built once, in init, from whatever titles the repository holds at
 * construction time.
 */
class BookLibrary2(bookLibraryStoredRawData: TitleRepository) {
    /**
     * Only clearDownloadStatus and updateBook take this lock; the query methods read books without
     * it.
     */
    private val lock = ReentrantLock()

    /**
     * Replaced as a whole by updateBook, which moves the updated volume to the end of the list.
     */
    var books: List<BookVolume>
        private set

    init {
        val collection = mutableListOf<BookVolume>()
        // Read once before the loop, so every title is judged by the same setting.
        val reservationEnabled = AnimationSettings.getInstance().isBookReservationEnabled()
        for (title in bookLibraryStoredRawData.titles) {
            // Only this date parse is guarded: a failure leaves purchasedAt null. The other
            // ContentMeta values are built unguarded, so an exception there leaves the
            // constructor, and the companion callers catch it as a database error.
            val purchaseDateAt = try {
                ContentMeta(title.purchaseDateAt)
            } catch (e: Exception) {
                null
            }
            // Empty strings become null, so a missing free volume shows up as a null bookId or
            // subtitle.
            val freeVolumeId = title.freeVolumeId.ifEmpty { null }
            val freeVolumeTitleId = title.freeVolumeTitleId.ifEmpty { null }
            // Reserved titles are only listed while book reservation is enabled
            if (!reservationEnabled && title.reservationState != ReservationStatus.NONE) continue
            // The repository's contentId becomes paidVolumeId, the key that findBook, updateBook
            // and clearDownloadStatus use.
            collection += BookVolume(
                paidVolumeId = title.contentId,
                contentId = title.readContentId,
                bookId = freeVolumeId,
                bookVolumeTitle = title.bookVolumeTitle,
                titleId = title.titleId,
                subtitle = freeVolumeTitleId,
                titleName = title.bookTitle,
                titleNameKana = title.bookTitleKana,
                readStatus = title.bookReadingCompleted,
                volumeNumber = title.volumeNumber,
                thumbnailUrl = title.thumbnailUrl,
                purchaseState = title.purchaseState,
                progress = PageLimit(title.displayFlag),
                downloadedAt = ContentMeta(title.purchaseDateAt),
                downloadStatus = title.downloadStatus,
                lastPosition = title.downloadErrorCode,
                expirationDisplayStatus = title.availability,
                seriesSalesUrl = title.seriesSalesUrl,
                volumeDetailSalesUrl = title.volumeDetailUrlVol,
                purchasedAt = purchaseDateAt,
                descriptionLong = title.bookIntroductionTextLong,
                nextContentId = title.nextContentId,
                previousContentId = title.previousContentId,
                rentalInfo = title.contentType,
                endOfSalesFlag = title.endOfSalesFlag,
                newBookState = title.newBookState,
                endTime = title.endTime,
                saleState = title.saleState,
                saleEndTime = ContentMeta(title.saleEndTime),
                lastReadDateAt = ContentMeta(title.lastReadUnixtime),
                reservationDisplayStatus = title.reservationState,
                publicationDateDisplayStatus = title.publishedAt,
            )
        }
        books = collection
    }

    companion object {

        /**
         * Runs synchronously on the caller's thread. Because successCallback is called inside the
         * try, an exception thrown by the callback itself is also reported through errorCallback.
         */
        fun loadLocalLibrary(
            successCallback: (BookLibrary2) -> Unit,
            errorCallback: (DaniMeError) -> Unit
        ) {
            try {
                val bookLibraryStoredRawData = TitleRepository()
                bookLibraryStoredRawData.loadFromDatabase()
                successCallback(BookLibrary2(bookLibraryStoredRawData))
            } catch (e: Exception) {
                DaniMeError(
                    ErrorCategory2.AppInternalError,
                    ErrorCategory.BookLibraryDatabaseError,
                    ErrorReason.InvalidDatabase,
                    R.string.dialog_message_error_invalid_database
                ).also {
                    // The error is tracked before the caller is notified.
                    AnalyticsTracker().trackError(it, null)
                    errorCallback(it)
                }
            }
        }

        /**
         * Writes one page of server data. The update date is saved only when this is the last
         * page, so a sync that stops partway records no date.
         */
        fun syncLibrary(
            serverInfo: BookLibraryInfoResult,
            updateDate: LibraryUpdateInfo,
            successCallback: () -> Unit,
            errorCallback: (DaniMeError) -> Unit
        ) {
            try {
                initDatabase(serverInfo)
                if (serverInfo.progressInfo.isCompleted) {
                    BookLibraryUpdateDate().saveLibraryDate(updateDate)
                }
                successCallback()
            } catch (e: Exception) {
                DaniMeError(
                    ErrorCategory2.AppInternalError,
                    ErrorCategory.BookLibraryDatabaseError,
                    ErrorReason.InvalidDatabase,
                    R.string.dialog_message_error_invalid_database
                ).also {
                    AnalyticsTracker().trackError(it, null)
                    errorCallback(it)
                }
            }
        }

        /**
         * The server records are split so that non-archived ones are written to the store, and
         * archived ones are matched and removed afterwards.
         */
        fun initDatabase(serverInfo: BookLibraryInfoResult) {
            val (nonArchivedBooks, archivedBooks) = serverInfo.partitionByArchived()

            val bookLibraryStoredRawData = TitleRepository()
            // A fresh repository receives the server info before configureDatabase writes the
            // non-archived records through it.
            bookLibraryStoredRawData.updateFromServerInfo(serverInfo)

            configureDatabase(serverInfo, bookLibraryStoredRawData, nonArchivedBooks)
            updateStoredBooks(serverInfo, archivedBooks)
        }

        fun configureDatabase(
            serverInfo: BookLibraryInfoResult,
            bookLibraryStoredRawData: TitleRepository,
            nonArchivedBooks: List<BookRecord>
        ) {
            // The listener is attached before any data is applied, so it is in place for both
            // writes that follow.
            bookLibraryStoredRawData.listener = NewBookDetector()
            bookLibraryStoredRawData.applyServerInfo(serverInfo)
            bookLibraryStoredRawData.updateFromServerData(nonArchivedBooks)
        }

        /**
         * Builds a throwaway library from this page's server data only to resolve archived records
         * to volumes. The stored library is not consulted here.
         */
        fun updateStoredBooks(serverInfo: BookLibraryInfoResult, archivedBooks: List<BookRecord>) {
            val repository = TitleRepository()
            repository.updateFromServerInfo(serverInfo)
            val bookLibrary = BookLibrary2(repository)

            // Archived records are matched against paidVolumeId in a library built from this
            // page's server data. Records that are absent from it, including reserved titles
            // dropped while book reservation is disabled, are skipped without error.
            val queuedRemovals = archivedBooks.mapNotNull {
                bookLibrary.findBook(it.contentId)
            }
            if (queuedRemovals.isNotEmpty()) {
                // Deletion runs only when at least one archived record was matched.
                BookArchiveManager(queuedRemovals.map { ContentInfo2.fromDownloadData(it) }).deleteArchived()
            }

            // The wider cleanup runs once, on the last page, after that page's archived volumes
            // are handled.
            if (serverInfo.progressInfo.isCompleted) {
                BookArchiveManager().deleteBookAndSettings()
            }
        }

        /**
         * Network failures are passed to onVolumeListFailed, which still returns the stored
         * library through successCallback. Only database errors reach errorCallback. The record
         * count is taken again on every page.
         */
        fun fetchLibrary(
            option: ProgressLoader.ProgressInfo? = null,
            updateDate: LibraryUpdateInfo? = null,
            successCallback: (BookLibrary2) -> Unit,
            errorCallback: (DaniMeError) -> Unit
        ) {
            requestServerInfo(
                totalVolumes = BookContentsStore().countRecords(),
                option = option,
                updateDate = updateDate,
                successCallback = { res, date -> loadLibraryWithUpdate(successCallback, errorCallback, res, date) },
                errorCallback = { error -> onVolumeListFailed(successCallback, error) }
            )
        }

        /**
         * Works like fetchLibrary for a single title, but it uses fetchLibraryForTitle, runs no
         * version check and saves no update date.
         */
        fun fetchTitleLibrary(
            titleId: String,
            option: ProgressLoader.ProgressInfo? = null,
            successCallback: (BookLibrary2) -> Unit,
            errorCallback: (DaniMeError) -> Unit
        ) {
            BookLibraryInfoResult.fetchLibraryForTitle(
                titleId = titleId,
                progress = option,
                successCallback = { serverInfo -> onTitleServerInfo(titleId, successCallback, errorCallback, serverInfo)
                },
                errorCallback = { error -> onTitleListFailed(successCallback, error) }
            )
        }

        /**
         * Syncs the page first; loadOrCreateLibrary then runs only if syncing threw nothing.
         */
        private fun loadLibraryWithUpdate(
            successCallback: (BookLibrary2) -> Unit,
            errorCallback: (DaniMeError) -> Unit,
            serverInfo: BookLibraryInfoResult,
            updateDate: LibraryUpdateInfo
        ) {
            syncLibrary(
                serverInfo,
                updateDate,
                { loadOrCreateLibrary(serverInfo, updateDate, successCallback, errorCallback) },
                { error -> passError(errorCallback, error) }
            )
        }

        /**
         * Pages through the server recursively. For example, with three pages: pages 1 and 2 are
         * incomplete, so each triggers fetchLibrary with its progressInfo. Page 3 is completed, so
         * its sync saves the date and the library is read from the database. The same updateDate
         * is passed along each time.
         */
        private fun loadOrCreateLibrary(
            serverInfo: BookLibraryInfoResult,
            updateDate: LibraryUpdateInfo,
            successCallback: (BookLibrary2) -> Unit,
            errorCallback: (DaniMeError) -> Unit
        ) {
            if (!serverInfo.progressInfo.isCompleted) {
                fetchLibrary(
                    option = serverInfo.progressInfo,
                    updateDate = updateDate,
                    successCallback = successCallback,
                    errorCallback = errorCallback
                )
            } else {
                val bookLibraryStoredRawData = TitleRepository()
                bookLibraryStoredRawData.loadFromDatabase()
                successCallback(BookLibrary2(bookLibraryStoredRawData))
            }
        }

        /**
         * Forwards the error unchanged to the caller's error callback.
         */
        private fun passError(
            successCallback: (DaniMeError) -> Unit,
            error: DaniMeError
        ) {
            successCallback(error)
        }

        /**
         * A fetch failure is logged and the stored library is returned as a success. Any exception
         * from loading the database here is not caught in this function.
         */
        private fun onVolumeListFailed(
            successCallback: (BookLibrary2) -> Unit,
            error: DaniMeError
        ) {
            Log.w("[get-volume-List-Library-all] failed to get library information. errorCode=${error.errorCode}")
            val bookLibraryStoredRawData = TitleRepository()
            bookLibraryStoredRawData.loadFromDatabase()
            successCallback(BookLibrary2(bookLibraryStoredRawData))
        }

        /**
         * Combines the work of syncLibrary and loadOrCreateLibrary for the title path, minus
         * saving the update date. Exceptions from recursing into the next page are also caught
         * here.
         */
        private fun onTitleServerInfo(
            titleId: String,
            successCallback: (BookLibrary2) -> Unit,
            errorCallback: (DaniMeError) -> Unit,
            serverInfo: BookLibraryInfoResult
        ) {
            try {
                initDatabase(serverInfo)
                if (!serverInfo.progressInfo.isCompleted) {
                    fetchTitleLibrary(
                        titleId = titleId,
                        option = serverInfo.progressInfo,
                        successCallback = successCallback,
                        errorCallback = errorCallback
                    )
                } else {
                    val bookLibraryStoredRawData = TitleRepository()
                    bookLibraryStoredRawData.loadFromDatabase()
                    successCallback(BookLibrary2(bookLibraryStoredRawData))
                }
            } catch (e: Exception) {
                // The exception message is logged before it is replaced by the generic database
                // error.
                Log.e("error = ${e.message}")
                DaniMeError(
                    ErrorCategory2.AppInternalError,
                    ErrorCategory.BookLibraryDatabaseError,
                    ErrorReason.InvalidDatabase,
                    R.string.dialog_message_error_invalid_database
                ).also {
                    AnalyticsTracker().trackError(it, null)
                    errorCallback(it)
                }
            }
        }

        /**
         * Same fallback as onVolumeListFailed: the stored library is handed to successCallback.
         */
        private fun onTitleListFailed(
            successCallback: (BookLibrary2) -> Unit,
            error: DaniMeError
        ) {
            Log.w("[get-volume-list-library-all] failed to get library information. errorCode=${error.errorCode}")
            val bookLibraryStoredRawData = TitleRepository()
            bookLibraryStoredRawData.loadFromDatabase()
            successCallback(BookLibrary2(bookLibraryStoredRawData))
        }

        /**
         * Fetches and version-checks one page but writes nothing. The page and its update date go
         * to the caller in the same order syncLibrary takes them.
         */
        fun fetchLibraryWithUpdate(
            option: ProgressLoader.ProgressInfo?,
            updateDate: LibraryUpdateInfo?,
            successCallback: (BookLibraryInfoResult, LibraryUpdateInfo) -> Unit,
            errorCallback: (DaniMeError) -> Unit
        ) {
            requestServerInfo(
                totalVolumes = BookContentsStore().countRecords(),
                option = option,
                updateDate = updateDate,
                successCallback = { res, date -> invokeSuccess(successCallback, res, date) },
                errorCallback = { error -> notifyError(errorCallback, error) }
            )
        }

        private fun invokeSuccess(
            successCallback: (BookLibraryInfoResult, LibraryUpdateInfo) -> Unit,
            serverInfo: BookLibraryInfoResult,
            updateDate: LibraryUpdateInfo
        ) {
            successCallback(serverInfo, updateDate)
        }

        private fun notifyError(
            errorCallback: (DaniMeError) -> Unit,
            error: DaniMeError
        ) {
            errorCallback(error)
        }

        /**
         * totalVolumes is compared with the server's total in handleServerCheck.
         */
        fun requestServerInfo(
            totalVolumes: Int,
            option: ProgressLoader.ProgressInfo?,
            updateDate: LibraryUpdateInfo?,
            successCallback: (BookLibraryInfoResult, LibraryUpdateInfo) -> Unit,
            errorCallback: (DaniMeError) -> Unit
        ) {
            // A date is created only for the first request; later pages pass it back in, so every
            // page of one sync shares it.
            val date = updateDate ?: LibraryUpdateInfo.create()

            BookLibraryInfoResult.fetchLibrary(
                progress = option,
                successCallback = { res -> handleServerCheck(totalVolumes, successCallback, errorCallback, date, res) },
                errorCallback = { error -> relayError(errorCallback, error) }
            )
        }

        private fun handleServerCheck(
            totalVolumes: Int,
            successCallback: (BookLibraryInfoResult, LibraryUpdateInfo) -> Unit,
            errorCallback: (DaniMeError) -> Unit,
            updateDate: LibraryUpdateInfo,
            res: BookLibraryInfoResult
        ) {
            // On a reported change, paging restarts from the first page with a newly created date.
            // The original totalVolumes is reused rather than counted again.
            if (ApiVersionRenewer().renewIfVersionChanged(res.total, totalVolumes)) {
                // Start over without option and update date
                requestServerInfo(totalVolumes, null, null, successCallback, errorCallback)
            } else {
                successCallback(res, updateDate)
            }
        }

        /**
         * Forwards a fetch error unchanged; the parameter actually receives the caller's error
         * callback.
         */
        private fun relayError(
            successCallback: (DaniMeError) -> Unit,
            error: DaniMeError
        ) {
            successCallback(error)
        }
    }

    /**
     * True as long as at least one volume survived the reservation filter.
     */
    val hasBooks: Boolean get() = books.isNotEmpty()

    /**
     * Finds the volume by paidVolumeId, then returns every volume sharing its titleId, in list
     * order and including the volume itself. So the result is null when the id is unknown, and
     * never empty otherwise.
     */
    fun getRelatedBooks(contentId: String): List<BookVolume>? {
        val book = findBook(contentId)
        if (book == null) {
            Log.v("can not be specified")
            return null
        }
        val titleId = book.titleId
        val collection = mutableListOf<BookVolume>()
        for (book in books) {
            if (book.titleId == titleId) {
                collection += book
            }
        }
        return collection.toMutableList()
    }

    /**
     * Returns an empty list when no volume has this titleId.
     */
    fun getBooksByTitleId(titleId: String): List<BookVolume> {
        val collection = mutableListOf<BookVolume>()
        for (book in books) {
            if (book.titleId == titleId) {
                collection += book
            }
        }
        return collection.toMutableList()
    }

    /**
     * Keyed by contentId, not paidVolumeId. If two volumes share a contentId, the later one in the
     * list wins.
     */
    fun getTitleMap(): Map<String, String> {
        val collection = mutableMapOf<String, String>()
        for (book in books) {
            collection[book.contentId] = book.thumbnailUrl
        }
        return collection
    }

    /**
     * Each null field in updateData keeps the current value. Only readStatus, progress,
     * downloadStatus, lastPosition, purchasedAt, lastReadDateAt and rating can change.
     */
    fun mergeBook(book: BookVolume, updateData: BookContentUpdate): BookVolume {
        // paidVolumeId is carried over, so the merged volume still matches findBook and
        // updateBook.
        return BookVolume(
            paidVolumeId = book.paidVolumeId,
            contentId = book.contentId,
            bookId = book.bookId,
            bookVolumeTitle = book.bookVolumeTitle,
            titleId = book.titleId,
            subtitle = book.subtitle,
            titleName = book.titleName,
            titleNameKana = book.titleNameKana,
            readStatus = updateData.readStatus ?: book.readStatus,
            volumeNumber = book.volumeNumber,
            thumbnailUrl = book.thumbnailUrl,
            purchaseState = book.purchaseState,
            progress = updateData.progress ?: book.progress,
            downloadedAt = book.downloadedAt,
            downloadStatus = updateData.downloadStatus ?: book.downloadStatus,
            lastPosition = updateData.lastPosition ?: book.lastPosition,
            expirationDisplayStatus = book.expirationDisplayStatus,
            seriesSalesUrl = book.seriesSalesUrl,
            volumeDetailSalesUrl = book.volumeDetailSalesUrl,
            purchasedAt = updateData.purchasedAt ?: book.purchasedAt,
            descriptionLong = book.descriptionLong,
            nextContentId = book.nextContentId,
            previousContentId = book.previousContentId,
            rentalInfo = book.rentalInfo,
            endOfSalesFlag = book.endOfSalesFlag,
            newBookState = book.newBookState,
            endTime = book.endTime,
            saleState = book.saleState,
            saleEndTime = book.saleEndTime,
            lastReadDateAt = updateData.lastReadDateAt ?: book.lastReadDateAt,
            reservationDisplayStatus = book.reservationDisplayStatus,
            publicationDateDisplayStatus = book.publicationDateDisplayStatus,
            rating = updateData.rating ?: book.rating
        )
    }

    /**
     * Compares against paidVolumeId and returns the first match in list order. A miss is logged at
     * verbose level and returns null.
     */
    fun findBook(contentId: String): BookVolume? {
        val found = mutableListOf<BookVolume>()
        for (book in books) {
            if (book.paidVolumeId == contentId) {
                found += book
            }
        }
        val book = found.firstOrNull()
        if (book == null) {
            Log.v("can not be specified")
            return null
        }
        return book
    }

    /**
     * Only non-null update fields are compared, and it returns true at the first one that differs.
     * Progress is compared by limit only, and dates by value. For example, an update carrying only
     * a readStatus equal to the current one returns false, so updateBook skips it.
     */
    fun hasDifference(currentValue: BookVolume, updateData: BookContentUpdate): Boolean {
        updateData.progress?.limit?.let { limit ->
            if (currentValue.progress.limit != limit) return true
        }
        updateData.readStatus?.let { state ->
            if (currentValue.readStatus != state) return true
        }
        updateData.downloadStatus?.let { status ->
            if (currentValue.downloadStatus != status) return true
        }
        updateData.lastPosition?.let { parts ->
            if (currentValue.lastPosition != parts) return true
        }
        updateData.rating?.let { value ->
            if (currentValue.rating != value) return true
        }
        updateData.purchasedAt?.let { date ->
            if (currentValue.purchasedAt?.value != date.value) return true
        }
        updateData.lastReadDateAt?.let { date ->
            if (currentValue.lastReadDateAt.value != date.value) return true
        }
        return false
    }

    /**
     * Resets volumes in place, without replacing the list. It returns the paidVolumeIds that
     * actually changed, so an already cleared library yields an empty list.
     */
    fun clearDownloadStatus(): List<String> {
        val contentIdList = mutableListOf<String>()

        lock.withLock {
            for (book in books) {
                // A volume already at NO_DOWNLOAD with an empty lastPosition needs no reset and is
                // left out of the result.
                if (book.downloadStatus == DownloadStatus.NO_DOWNLOAD && book.lastPosition == "") {
                    continue
                }
                book.downloadStatus = DownloadStatus.NO_DOWNLOAD
                book.lastPosition = ""
                contentIdList += book.paidVolumeId
            }
        }

        return contentIdList
    }

    /**
     * Returns false when the id is unknown or nothing would change; the lock is released on those
     * early returns as well. Otherwise it rebuilds the list without the volume and appends the
     * merged copy. For example, [A, B, C] updated at B becomes [A, C, B'].
     */
    fun updateBook(updateData: BookContentUpdate): Boolean {
        lock.withLock {
            val currentValue = findBook(updateData.contentId)
            if (currentValue == null) {
                Log.v("can not be specified")
                return false
            }
            if (!hasDifference(currentValue, updateData)) {
                Log.v("no difference")
                return false
            }
            val collection = mutableListOf<BookVolume>()
            for (book in books) {
                // This drops every volume with that paidVolumeId, not only the first one found.
                if (book.paidVolumeId != updateData.contentId) {
                    collection += book
                }
            }
            val nBooks = collection.toMutableList()
            nBooks += mergeBook(currentValue, updateData)
            books = nBooks
        }
        return true
    }

}
