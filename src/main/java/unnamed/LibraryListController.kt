package unnamed

import com.ixvano.android.danimeapp.book.library.BookLibrary

/**
 * Holds the library book list, the task that loads it and its sort state.
 */
class LibraryListController {

    // The filtered and sorted list of books shown in the library screen.
    var books: List<BookSeries>? = null

    var loader: TitleArchiveTask? = null

    // Active sort/filter configuration.
    var sorter: SortFilterState = SortFilterState()

    /**
     * Starts loading and archiving the title list for the given books.
     * Replaces any previously started task.
     */
    fun load(
        bookSeries: List<BookSeries>,
        successCallback: () -> Unit,
        cancelCallback: () -> Unit,
        errorCallback: (DaniMeError) -> Unit,
    ) {
        val task = TitleArchiveTask(bookSeries)
        // The task is stored before it starts, so isLoading and cancelLoad already see it if the
        // callbacks run at once. The previous task is not cancelled here.
        this.loader = task
        task.archiveAll(successCallback, cancelCallback, errorCallback)
    }

    /**
     * True when the loading task is in the [DownloadStatus2.ARCHIVE_DATA] state.
     */
    fun isLoading(): Boolean {
        // With no task started, this is false.
        return loader?.state == DownloadStatus2.ARCHIVE_DATA
    }

    /**
     * Cancels the active load task without waiting for it to finish.
     */
    fun cancelLoad() {
        // This does nothing if no task has been started.
        loader?.cancel()
    }

    /**
     * Replaces the current sort order and immediately re-sorts [books].
     *
     * @param sortState the new sort order to use for subsequent operations
     */
    fun applySort(sortState: SortState) {
        // The sort state is updated even when books is null; the list itself is re-sorted on the
        // next refresh.
        sorter.update(sortState)
        refreshDisplayedList()
    }

    /**
     * Re-applies the current [sorter] configuration to [books].
     */
    fun refreshDisplayedList() {
        // With no books loaded, the sort configuration is kept and nothing else changes.
        val currentList = books ?: return
        val sortState = sorter.getSortState()
        val sorted: Collection<BookSeries> = sortState.sortBooks(currentList)
        val result = sorted.toMutableList()
        books = result
    }

    /**
     * Returns the current sort order applied to the library list.
     *
     * @return the active [SortState]
     */
    fun getSortState(): SortState {
        return this.sorter.getSortState()
    }

    /**
     * Returns the current filter of the [sorter].
     *
     * @return the current [ListSequence]
     */
    fun getFilter(): ListSequence {
        return this.sorter.getFilter()
    }

    /**
     * Rebuilds the in-memory book list from the latest library data and resets the
     * sort state to defaults.
     */
    fun reload() {
        val library = BookLibrary.getInstance()?.libraryInformation
        // If the library is unavailable, books becomes null and the refresh below leaves it null.
        books = library?.let { info ->
            BookSeries.fromLibrary(info)
        }
        // The sorter is reset before refreshing, so the rebuilt list uses the default sort.
        sorter = SortFilterState()
        refreshDisplayedList()
    }

    /**
     * Applies the latest content information for the book identified by [contentId]
     * to the matching entry in [books].
     *
     * Has no effect if the library, the content or the book series cannot be found.
     *
     * @param contentId the content ID of the book whose progress has changed
     */
    fun updateBookProgress(contentId: String) {
        val library = BookLibrary.getInstance()?.libraryInformation
        if (library != null) {
            // Nullable: null if the content ID is not found in the library
            val relatedBook = library.getRelatedBooks(contentId)?.find { thisBook ->
                contentId == thisBook.contentId
            }
            if (relatedBook != null) {
                val contentInfo = ContentInfo2.fromDownloadData(relatedBook)
                // Nullable: null if no series with the matching title ID is in the list
                val book = books?.find { thisBook ->
                    contentInfo.titleId == thisBook.titleId
                }
                // The entry in books is changed in place; the list is not re-sorted.
                book?.addContent(contentInfo)
            }
        }
    }
}
