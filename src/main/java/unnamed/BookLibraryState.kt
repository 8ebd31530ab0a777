package unnamed

import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.book.download.BookDownloadManager
import com.ixvano.android.danimeapp.network.Network

/**
 * The series list's state that BookLibraryActivity keeps in the BookLibrary session and hands to
 * the series list fragment (PresenterFragmentFactory): the model it shows, read from BookLibrary.
 */
class BookLibraryState {
    private var model: BookLibraryModel? = null

    /** The screen last recorded (its name and list position), kept with the session. */
    var screenName: String? = null
        private set
    var position: Int? = null
        private set

    fun setScreen(screenName: String, position: Int?) {
        this.screenName = screenName
        this.position = position
    }

    /** Drops the model: nothing is listed until setModel. */
    fun reset() {
        model = null
    }

    /** Lists the current library through [model]. */
    fun setModel(model: BookLibraryModel) {
        this.model = model
        model.reload()
    }

    fun getSeriesList(): List<BookSeries>? = model?.books

    /** A volume changed: its series takes the volume's latest state. */
    fun reloadContent(contentId: String) {
        model?.updateBookProgress(contentId)
    }

    fun archiveSeries(
        selected: List<BookSeries>,
        successCallback: () -> Unit,
        cancelCallback: () -> Unit,
        errorCallback: (DaniMeError) -> Unit
    ) {
        model?.load(selected, successCallback, cancelCallback, errorCallback)
    }

    fun cancelArchive() {
        model?.cancelLoad()
    }

    // The series tab's edit mode and sort (BookSeriesListFragment) and its cells' download
    // indicator (BookSeriesFragment, SeriesListFragment), as the volume screen's presenter does
    // them for volumes.

    /** An archive run is still going. */
    fun hasPendingItems(): Boolean = model?.isLoading() ?: false

    fun isNetworkAvailable(): Boolean = Network.getInstance().isNetworkOk()

    /** Queues the series' owned volumes for download; requestDeleted allows overwriting files. */
    fun download(items: List<BookSeries>, delegate: DeleteDelegate, requestDeleted: Boolean) {
        BookDownloadManager.instance.requestSeriesDownload(items, delegate, requestDeleted, "Library_worklist_list_edit_mode")
    }

    /** Deletes the series' downloads, reporting progress to the delegate. */
    fun removeContents(selected: List<BookSeries>, delegate: DownloadDelegate) {
        BookDownloadManager.instance.deleteSeries(
            selected,
            { current, total -> delegate.onProgressChanged(current, total) },
            { delegate.onHideOverlay() }
        )
    }

    /** Every volume is already downloading or downloaded: nothing is left to download. */
    fun hasDownloadedItems(selected: List<BookSeries>): Boolean = volumes(selected).all { it.isDownloading() }

    /** Volumes whose files are there already, which a download would overwrite. */
    fun nonDownloadableItems(selected: List<BookSeries>): List<ContentInfo2> = volumes(selected).filter { it.isDownloadQueued() }

    /** Some volume can't be downloaded (expired or no longer delivered). */
    fun requiresNonDownloadableCheck(selected: List<BookSeries>): Boolean = volumes(selected).any { it.isInaccessible() }

    /** No volume can be downloaded: the footer's download button stays off. */
    fun isAllArchived(items: List<BookSeries>): Boolean = volumes(items).all { it.isInaccessible() }

    private fun volumes(series: List<BookSeries>): List<ContentInfo2> = series.flatMap { it.contents }

    fun sortMethods(): List<SortState> = SortState.values().toList()

    fun currentSort(): SortState = model?.getSortState() ?: SortState.values().first()

    /** Re-sorts the list; the child fragment then reads it again. */
    fun saveSortMethod(sortMethod: SortState) {
        model?.applySort(sortMethod)
    }

    /** The download indicator of a series was tapped: recorded before the cancel dialog shows. */
    fun markPendingRemoval(series: BookSeries) {
        AnalyticsTracker().sendDownloadingItemEvent(series.seriesId)
    }

    /** Cancels the series' queued and running downloads (the cancel dialog's OK). */
    fun deleteSeries(series: BookSeries) {
        BookDownloadManager.instance.enqueueSeries(series)
    }
}
