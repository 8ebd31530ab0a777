/*
 * Wraps one BookSeries for a list screen. It exposes the series' contents and keeps them sorted by
 * volume number according to a per-series SortStateStore, and it also holds a per-series Filter.
 * It starts and cancels bulk archive and delete tasks. Setting sortState re-sorts at once.
 * reloadTitle swaps in library data, then rebuilds the sorter and filter for the new series before
 * sorting again.
 */
package unnamed

import com.ixvano.android.danimeapp.book.library.BookLibrary
import java.util.Date

class BookListModel(private var bookSeries: BookSeries) {

    /**
     * Both comparator classes have the same body, so the ordering comes entirely from the injected
     * Comparator<Int?>.
     */
    class NewestFirstComparator(private val comparator: Comparator<Int?>) :
        Comparator<ContentInfo2> {
        override fun compare(a: ContentInfo2, b: ContentInfo2): Int {
            return comparator.compare(a.volumeNumber, b.volumeNumber)
        }
    }

    class OldestFirstComparator(private val comparator: Comparator<Int?>) :
        Comparator<ContentInfo2> {
        override fun compare(a: ContentInfo2, b: ContentInfo2): Int {
            return comparator.compare(a.volumeNumber, b.volumeNumber)
        }
    }

    private var downloadTask: TitleArchiveTask? = null
    private var deleteTask: BookArchiveManager? = null
    private var sorter = SortStateStore(bookSeries.seriesId)
    private var filter = Filter(bookSeries.seriesId)

    /**
     * Sorts once at construction so that the getters return contents in the stored sort order from
     * the start.
     */
    init {
        sortContents()
    }

    fun downloadAll(
        successCallback: ArchiveCallback,
        cancelCallback: ArchiveCallback,
        errorCallback: ArchiveErrorCallback
    ) {
        val seriesList = ArrayList<BookSeries>()
        seriesList.add(bookSeries)
        // Replaces any earlier task reference; isArchiveDownloading and cancelDownload only see
        // the most recent task.
        downloadTask = TitleArchiveTask(seriesList)
        downloadTask?.archiveAll(successCallback, cancelCallback, errorCallback)
    }

    fun getTitle(): String = bookSeries.title

    fun getSeriesId(): String = bookSeries.seriesId

    fun getSeriesTitle(): String = bookSeries.seriesTitle

    fun getAllContents(): Array<ContentInfo2> {
        return bookSeries.contents.toTypedArray()
    }

    fun getSelectableContents(): Array<ContentInfo2> {
        return bookSeries.selectableContents
    }

    /**
     * False when no download has been started.
     */
    val isArchiveDownloading: Boolean
        get() = downloadTask?.state?.equals(DownloadStatus2.ARCHIVE_DATA) ?: false

    fun cancelDownload() {
        downloadTask?.cancel()
    }

    fun findContent(contentId: String): ContentInfo2? {
        return bookSeries.findContent(contentId)
    }

    var sortState: SortMethodState
        get() = sorter.sortState
        set(value) {
            // The new state is stored first because sortContents reads it back from the sorter.
            sorter.setSortState(value)
            sortContents()
        }

    var checkedState: CheckedState
        get() = filter.checkedState
        set(value) {
            filter.setCheckedState(value)
        }

    /**
     * Counts contents whose lastReadDate value is non-empty; a null lastReadDate counts as empty.
     */
    fun countWithBody(): Int {
        val ret = mutableListOf<ContentInfo2>()
        for (content in bookSeries.contents) {
            if (content.lastReadDate?.value.orEmpty().length > 0) {
                ret.add(content)
            }
        }
        return ret.size
    }

    fun hasBooks(): Boolean = bookSeries.hasBooks()

    fun sortContents() {
        val list = bookSeries.contents
        // OLDEST sorts volumeNumber ascending; every other state sorts descending. Nulls come
        // first both ways.
        val sortedList = if (sorter.sortState == SortMethodState.OLDEST) {
            list.sortedWith(
                OldestFirstComparator(nullsFirst(naturalOrder<Int>()))
            )
        } else {
            list.sortedWith(
                NewestFirstComparator(nullsFirst(reverseOrder<Int>()))
            )
        }
        // Writes the sorted copy back into the series, replacing its contents list.
        bookSeries.contents = sortedList
    }

    val displayInfo: PurchaseStatus
        get() = bookSeries.purchaseStatus

    /**
     * Returns the index, within either the selectable or the full array, of the content with the
     * most recent lastReadDate. Contents without a date are skipped. Only a strictly later date
     * replaces the current pick, so the first of two equal dates wins. Example: dates [null, t1,
     * t2] with t1 < t2 give index 2. The result is null when no date is after the epoch.
     */
    fun getLatestIndex(considerUnread: Boolean): Int? {
        var latestIndex: Int? = null

        val contents = if (considerUnread) {
            getSelectableContents()
        } else {
            getAllContents()
        }
        // Starting at the epoch means a read date at or before it never becomes the latest.
        var latestDate = Date(0)
        var latestContentId = ""
        for (idx in contents.indices) {
            val content = contents[idx]
            val date = content.lastReadDate?.date ?: continue
            if (date.after(latestDate)) {
                latestContentId = content.contentId
                latestDate = date
            }
        }
        if (latestContentId.isEmpty()) {
            return null
        }

        val list = mutableListOf<String>()
        for (idx in contents.indices) {
            val content = contents[idx]
            list.add(content.contentId)
        }
        // indexOf returns the first position with that id, so duplicate ids resolve to the
        // earliest entry.
        val index = list.indexOf(latestContentId)
        if (index >= 0) {
            latestIndex = index
        }

        return latestIndex
    }

    fun addFromLibrary(contentId: String): Boolean {
        // Rejects ids that the series' contains operator does not accept.
        if (contentId !in bookSeries) {
            return false
        }
        // Returns false when there is no library instance, no library information or no matching
        // book.
        val volume = BookLibrary.getInstance()?.libraryInformation?.findBook(contentId) ?: return false
        // This method does not re-sort after adding.
        bookSeries.addContent(ContentInfo2.fromDownloadData(volume))
        return true
    }

    fun reloadTitle(titleId: String) {
        BookLibrary.getInstance()?.libraryInformation?.let { library ->
            bookSeries = bookSeries.withContents(library.getBooksByTitleId(titleId).toTypedArray().map {
                ContentInfo2.fromDownloadData(
                    it
                )
            }.toList())
            // The sorter and filter are recreated because their state is keyed by seriesId, which
            // may differ after the reload.
            sorter = SortStateStore(bookSeries.seriesId)
            filter = Filter(bookSeries.seriesId)
            sortContents()
        }
    }

    fun deleteSelected(
        selectedContents: List<ContentInfo2>,
        successCallback: ArchiveCallback,
        cancelCallback: ArchiveCallback,
        errorCallback: ArchiveErrorCallback
    ) {
        // As with downloads, only the latest delete task is kept, for cancelDelete and isDeleting.
        deleteTask = BookArchiveManager(selectedContents)

        deleteTask?.let {
            it.archive(successCallback, cancelCallback, errorCallback)
        }
    }

    fun cancelDelete() {
        deleteTask?.cancel()
    }

    fun getBookSeriesInfo(): BookSeries = bookSeries

    fun getSeriesInfo(): SaleStatus = bookSeries.saleStatus

    /**
     * False when no delete has been started.
     */
    val isDeleting: Boolean
        get() = deleteTask?.state?.equals(DownloadStatus2.ARCHIVE_DATA) ?: false

}
