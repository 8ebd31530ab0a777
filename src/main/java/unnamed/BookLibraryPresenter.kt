/*
 * Holds one book series for a volume-list screen and connects a weakly held view (BookView2) and
 * DeleteCallback to a BookListModel, download managers, read-status syncing and analytics.
 * contentManager stays null until runInBackground builds it, and until then most getters return
 * null, "" or false while setters and actions do nothing. Library refreshes follow one path: fetch
 * library data, store it in BookLibrary, reload the title into the model, show the book or empty
 * view, then refresh BookLibrary's view. isOpening lets only one openContent run at a time, and
 * isReloading does the same for reload. Downloads and deletions go through
 * SingleEpubBookDownloader and BookDownloadManager, and their progress and results are reported
 * back to the view.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.book.download.BookDownloadManager
import com.ixvano.android.danimeapp.book.download.SingleEpubBookDownloader
import com.ixvano.android.danimeapp.book.library.BookLibrary
import com.ixvano.android.danimeapp.book.library.DisplayMode
import com.ixvano.android.danimeapp.book.library.BookLibrary2
import com.ixvano.android.danimeapp.book.library.UpdateDispatcher
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.network.Network
import com.ixvano.android.danimeapp.util.PreferenceHelper
import java.lang.ref.WeakReference

/**
 * Implements Cancellable through cancelCompleted, which runs once a download started by
 * openContent has been cancelled.
 */
class BookLibraryPresenter(bookSeries: BookSeries, callback: DeleteCallback, listener: BookView2) : Cancellable {
    /**
     * Null until runInBackground runs, and replaced on each later run; every method that goes
     * through it with a safe call falls back to null, "" or false, or does nothing.
     */
    var contentManager: BookListModel? = null
    val bookSeriesState: BookSeriesHolder = BookSeriesHolder(bookSeries)
    var downloader: SingleEpubBookDownloader? = null
    /**
     * Held weakly so the presenter does not keep the callback alive; every use goes through get()
     * and is skipped once the callback has been collected.
     */
    var callbackRef: WeakReference<DeleteCallback>? = WeakReference(callback)
    var viewRef: WeakReference<BookView2>? = WeakReference(listener)
    /**
     * Set by openContent and cleared on its error paths, by resetOpening and by
     * detachDownloadListener; the paths that reach prepareBookActivity leave it set, so
     * resetOpening must run before another volume can open.
     */
    var isOpening: Boolean = false
    /**
     * Set when reload starts and cleared in both its success and error callbacks.
     */
    var isReloading: Boolean = false

    fun setSortMethod(sortMethodState: SortMethodState) {
        this.contentManager?.sortState = sortMethodState
    }

    fun refreshLibrary(titleId: String) {
        // The success steps run in this order so that onContentUpdated reloads the title from
        // library data that updateLibraryInformation has just stored.
        BookLibrary2.fetchLibrary(
            successCallback = { bookLibraryInfo ->
                BookLibrary.updateLibraryInformation(bookLibraryInfo)
                this.onContentUpdated(titleId)
                this.refreshLibraryState()
            },
            errorCallback = { error ->
                this.viewRef?.get()?.showBookErrorDialog(error)
            }
        )
    }

    fun markUnread(volumes: List<ContentInfo2>) {
        // Volumes that are already unread are skipped so only real changes are synced and
        // dispatched; for example, three volumes with one already UNREAD pass two on.
        val filtered = volumes.filter { it.readDisplayStatus != ReadStatus.UNREAD }
        setContentsState(filtered, ReadStatus2.UNREAD)
    }

    fun resetOpening() {
        this.isOpening = false
    }

    /** Deletes the volumes' downloads (edit mode), reporting progress to the delegate. */
    fun deleteContents(bookContents: List<ContentInfo2>, delegate: DownloadDelegate, onComplete: (() -> Unit)? = null) {
        // The volume ids are logged before deletion starts, whether or not it later succeeds.
        AnalyticsTracker().logDownloadEvent("Library_volumelist_list_edit_mode", bookContents.map { it.contentId })
        BookDownloadManager.instance.deleteBookContents(
            bookContents,
            { current, total -> delegate.onProgressChanged(current, total) },
            {
                // Without a completion callback the delegate is told directly
                if (onComplete != null) {
                    onComplete()
                } else {
                    delegate.onHideOverlay()
                }
            }
        )
    }

    fun getAllContents(): Array<ContentInfo2>? {
        return this.contentManager?.getAllContents()
    }

    fun findContent(contentId: String): ContentInfo2? {
        return this.contentManager?.findContent(contentId)
    }

    fun getOwnedOrAllContents(): Array<ContentInfo2>? {
        // A null checked state, meaning there is no content manager, falls to the else branch,
        // where getAllContents also gives null.
        return when (this.getCheckedState()) {
            CheckedState.OWNED_ONLY -> this.getOwnedContents()
            else -> this.getAllContents()
        }
    }

    fun getDisplayMode(): String {
        val preferenceHelper = PreferenceHelper(MyApplication.getInstance())
        val displayModeKey = PreferenceKeys.displayMode

        // With no stored key the mode is "Block"; a stored int that matches neither DisplayMode
        // value gives "Other".
        if (preferenceHelper.contains(displayModeKey.key)) {
            when (preferenceHelper.loadInt(displayModeKey.key)) {
                DisplayMode.Block.value -> return "Block"
                DisplayMode.List.value -> return "List"
            }
            return "Other"
        }

        return "Block"
    }

    fun getBookSeries(): BookSeries? {
        return this.contentManager?.getBookSeriesInfo()
    }

    fun buildContentInfo(content: ContentInfo2): BookVolumeDetailModalInfo {
        // The previous and next ids are kept only if the series contains them, so a link to a
        // volume outside the series becomes null.
        val categoryFields = StringPair(categoryField(content.previousContentId), categoryField(content.nextContentId))
        val bookInfo = BookInfo(content.bookVolumeTitle, content.downloadDisplayStatus, content.expirationDisplayStatus, content.readDisplayStatus, content.saleDisplayStatus)
        val volumeDetail = VolumeDetail(content.paidVolumeId, content.imageUrl, content.readingProgress, categoryFields, content.volumeDetailSalesUrl, content.descriptionLong, content.downloadDisplayStatus, content.expirationDisplayStatus, content.purchaseState, content.deliveryDisplayStatus, content.reservationDisplayStatus, content.publicationDateDisplayStatus)
        val authorInfo = AuthorInfo(content.seriesSalesUrl, content.downloadDisplayStatus, content.readDisplayStatus, content.purchaseState)

        return BookVolumeDetailModalInfo(content.contentId, categoryFields, content.purchaseState, content.downloadDisplayStatus, content.isPreviewable, content.saleDisplayStatus, content.expirationDisplayStatus, content.reservationDisplayStatus, bookInfo, volumeDetail, authorInfo)
    }

    fun buildFilterState(): TitleInfo {
        val title = this.getTitle()
        val publisher = this.getPublisher()
        val author = this.getAuthor()
        val allRead = this.isAllRead()
        return TitleInfo(title, publisher, author, allRead)
    }

    fun getCount(): Int? {
        // The model's latest index depends on whether the owned-only filter is active.
        val ownedOnly = this.getCheckedState() == CheckedState.OWNED_ONLY
        return this.contentManager?.getLatestIndex(ownedOnly)
    }

    fun categoryField(contentId: String): String? {
        // Also returns null when there is no series, because the safe call then gives null.
        return if (this.getBookSeries()?.findContent(contentId) != null) {
            contentId
        } else {
            null
        }
    }

    fun getOwnedContents(): Array<ContentInfo2>? {
        return this.contentManager?.getSelectableContents()
    }

    fun getCheckedState(): CheckedState? {
        return this.contentManager?.checkedState
    }

    fun getContentTotal(): Int? {
        return this.contentManager?.countWithBody()
    }

    fun getAuthor(): String {
        return this.contentManager?.getTitle() ?: ""
    }

    fun getSortMethod(): SortMethodState? {
        return this.contentManager?.sortState
    }

    fun getPublisher(): String {
        return this.contentManager?.getSeriesId() ?: ""
    }

    fun getTitle(): String {
        return this.contentManager?.getSeriesTitle() ?: ""
    }

    fun isAllRead(): Boolean {
        val contents = this.getAllContents()
        // Without a content manager the answer is false; for an empty array the result is left to
        // ContentChecker.
        if (contents != null) {
            val contentChecker = ContentChecker(contents)
            contentChecker.check()
            return contentChecker.allRead()
        }
        return false
    }

    fun containsInaccessible(downloadVolumes: List<ContentInfo2>): Boolean {
        // True if at least one volume is inaccessible; an empty list gives false.
        return downloadVolumes.any { it.isInaccessible() }
    }

    /**
     * Both callbacks and showBookView or showNoBookView run on the new thread, not the caller's. Each
     * call replaces contentManager.
     */
    fun runInBackground(successCallback: () -> Unit, errorCallback: () -> Unit) {
        // Each run builds a new model from the held series and then chooses a result from the
        // owned or all contents depending on the filter; a null or empty result takes the error
        // path.
        val thread = Thread(Runnable {
            contentManager = BookListModel(this.bookSeriesState.bookSeries)
            val ownedContents = this.getOwnedOrAllContents()

            // Opening the list keeps the series' downloads (their files, licences and statuses).
            if (ownedContents != null && ownedContents.isNotEmpty()) {
                successCallback()
                callbackRef?.get()?.showBookView()
            } else {
                errorCallback()
                callbackRef?.get()?.showNoBookView()
            }
        })

        thread.start()
    }

    fun allNotDownloadable(downloadContents: List<ContentInfo2>): Boolean {
        // all() is true for an empty list, so no volumes gives true.
        return downloadContents.all { it.isDownloading() }
    }

    fun noneDownloaded(downloadVolumes: List<ContentInfo2>): Boolean {
        // Like the check above, an empty list gives true, while containsInaccessible gives false
        // for the same input.
        return downloadVolumes.all { it.isInaccessible() }
    }

    override fun cancelCompleted() {
        // Releases the view's download controller and drops the downloader, after which
        // logOperation logs a null content id.
        this.viewRef?.get()?.releaseDownloadController()
        this.downloader = null
    }

    fun isNetworkOk(): Boolean {
        val network = Network.getInstance()
        return network.isNetworkOk()
    }

    fun containsContent(contentId: String): Boolean {
        // Gives false when there is no content manager.
        return this.contentManager?.addFromLibrary(contentId) ?: false
    }

    fun openContent(content: ContentInfo2) {
        // Volumes that are not purchased are refused before the opening flag is touched, so they
        // never block a later open.
        if (!content.isPurchased()) {
            Log.v("${content.contentId} is invalid content.")
            return
        }

        if (this.isOpening) {
            Log.v("failed open ${content.contentId},  because conflict opening book transaction.")
            return
        }

        // The flag is set before the downloader is created, so a second tap during the check is
        // refused.
        this.isOpening = true
        val downloader = SingleEpubBookDownloader(content.contentId)
        this.downloader = downloader

        // The first lambda downloads the book and then opens it, the second opens it at once, and
        // the third reports a failure.
        downloader.checkNeedDownload(
            {
                this.logOperation("EpubBookDownload")
                viewRef?.get()?.setupDownloadView()

                downloader.start(
                    { progress, total ->
                        if (progress != null && total != null) {
                            viewRef?.get()?.updateProgressCircle(progress, total)
                        }
                    },
                    {
                        this.viewRef?.get()?.hideDownloadCancelDialog()
                        this.viewRef?.get()?.releaseDownloadController()
                        this.viewRef?.get()?.prepareBookActivity(content.contentId)
                    },
                    { error ->
                        this.viewRef?.get()?.hideDownloadCancelDialog()
                        this.viewRef?.get()?.releaseDownloadController()
                        this.viewRef?.get()?.onRequestError(error)
                        // Only a failure frees the opening flag here; the success lambda above
                        // leaves it set.
                        this.isOpening = false

                        // A failure flagged isRogueDevice is also logged to analytics with the
                        // volume id.
                        if (error.isRogueDevice) {
                            AnalyticsTracker().logContentEvent("Library_volumelist_list_edit_mode", content.contentId)
                        }
                    }
                )
            },
            {
                this.viewRef?.get()?.prepareBookActivity(content.contentId)
            },
            { error ->
                if (error.isNoSignal) {
                    this.viewRef?.get()?.showToast((error.message ?: ""))
                } else {
                    this.viewRef?.get()?.onRequestError(error)
                }

                this.isOpening = false
            }
        )
    }

    fun setContentsState(list: List<ContentInfo2>, readStatus: ReadStatus2) {
        val meta = ContentMeta()
        // All entries share one ContentMeta instance.
        val contentIds = list.map { ContentIdWithData(it.contentId, meta) }
        // No syncer is created for an empty list; the loop below then does nothing as well.
        if (contentIds.isNotEmpty()) {
            val syncer = ReadStatusSyncer(contentIds, readStatus)
            syncer.sendPending()
            syncer.saveReadStatus()
        }

        for (content in list) {
            // Only the read status is set in this update; every other field is null.
            val contentUpdate = BookContentUpdate(content.contentId, null, readStatus, null, null, null, null, null)
            UpdateDispatcher(contentUpdate).dispatchFetch()
        }
    }

    /** The viewer has closed: the series' volumes take the reading progress it stored. */
    fun reloadProgress() {
        // Returns without doing anything when there is no model or series.
        val titleId = getBookSeries()?.titleId ?: return
        // Each stored row for the title becomes one sync update that carries its displayFlag as
        // the progress limit.
        BookContentsStore().findByTitleIds(listOf(titleId))?.forEach { stored ->
            UpdateDispatcher(BookContentUpdate(stored.contentId, progress = PageLimit(stored.displayFlag))).dispatchSyncLibrary()
        }
    }

    private fun refreshLibraryState() {
        BookLibrary.getInstance()?.refreshView()
    }

    fun onContentUpdated(titleId: String) {
        // The title is reloaded first so hasBooks sees the new data. Without a content manager,
        // showNoBookView is reported.
        this.contentManager?.reloadTitle(titleId)
        // The comparison with true sends a null content manager to the else branch.
        if (this.contentManager?.hasBooks() == true) {
            this.callbackRef?.get()?.showBookView()
        } else {
            this.callbackRef?.get()?.showNoBookView()
        }
    }

    fun filterOpenable(downloadVolumes: List<ContentInfo2>): List<ContentInfo2> {
        return downloadVolumes.filter { it.isDownloadQueued() }
    }

    fun reload(titleId: String) {
        // Guards against overlapping reloads; the indicator shown below is hidden again in both
        // callbacks.
        if (this.isReloading) {
            Log.i("Reload in progress. Do nothing.")
            return
        }

        this.isReloading = true
        Log.v("Start reloading")
        this.viewRef?.get()?.showIndicator()

        // The fetch starts from AsyncRunner instead of the caller.
        this.runAsync {
            BookLibrary2.fetchTitleLibrary(
                titleId,
                null,
                { library ->
                    this.viewRef?.get()?.hideIndicator()
                    // Same order as refreshLibrary: store the data, reload the title, then refresh
                    // the library view.
                    BookLibrary.updateLibraryInformation(library)
                    this.onContentUpdated(titleId)
                    this.refreshLibraryState()
                    this.isReloading = false
                    Log.v("Reload processing completed.")
                },
                { error ->
                    this.viewRef?.get()?.hideIndicator()
                    this.viewRef?.get()?.showBookErrorDialog(error)
                    this.isReloading = false
                    Log.v("Reload processing failed.")
                }
            )
        }
    }

    fun download(successCallback: () -> Unit, cancelCallback: () -> Unit, errorCallback: (DaniMeError) -> Unit) {
        // Without a content manager nothing starts and none of the callbacks is called.
        this.contentManager?.downloadAll(successCallback, cancelCallback, errorCallback)
    }

    fun isDownloading(): Boolean {
        return this.contentManager?.isArchiveDownloading ?: false
    }

    fun hasDownloads(): Boolean {
        return this.contentManager?.isDeleting ?: false
    }

    fun archive(archiveVolumes: List<ContentInfo2>, successCallback: () -> Unit, cancelCallback: () -> Unit, errorCallback: (DaniMeError) -> Unit) {
        // Without a content manager none of the callbacks is called.
        this.contentManager?.deleteSelected(archiveVolumes, successCallback, cancelCallback, errorCallback)
    }

    /** Requests the volumes' downloads (edit mode); allContents allows overwriting. */
    fun downloadContents(bookContentList: List<ContentInfo2>, delegate: DeleteDelegate, allContents: Boolean) {
        // Passes a fixed screen name with the request.
        BookDownloadManager.instance.requestContentDownload(bookContentList, delegate, allContents, "Library_volumelist_list_edit_mode")
    }

    fun stopDownload() {
        this.contentManager?.cancelDownload()
    }

    fun runAsync(task: () -> Unit) {
        val runner = AsyncRunner()
        runner.run {
            task()
        }
    }

    fun clearContent() {
        this.contentManager?.cancelDelete()
    }

    fun addToDownloadQueue(bookContent: ContentInfo2) {
        val contents = listOf(bookContent)
        BookDownloadManager.instance.enqueueContents(contents)
    }

    fun logScreenView(screenName: String) {
        val contents = getAllContents()
        val contentList = contents?.toList()
        val tracker = AnalyticsTracker()
        tracker.logScreenContents(screenName, contentList?.map { it.contentId })
    }

    fun detachDownloadListener() {
        // The presenter is passed weakly, and isOpening is cleared at once instead of waiting for
        // cancelCompleted.
        this.downloader?.cancel(WeakReference(this))
        this.isOpening = false
    }

    fun logEvent(index: Int, event: String) {
        val bookSeries = this.getBookSeries()
        val tracker = AnalyticsTracker()
        tracker.logEventInSeries(index, event, bookSeries?.seriesId)
    }

    fun setCheckedState(checkedState: CheckedState) {
        this.contentManager?.checkedState = checkedState
    }

    fun logOperation(operation: String) {
        // Uses the downloader's content id, or null when there is no downloader.
        AnalyticsTracker().logOperationWithSeries("Library_volumelist", operation, this.downloader?.contentId)
    }

    fun markRead(volumes: List<ContentInfo2>) {
        // Mirrors markUnread: volumes already READ are left out before syncing.
        val filtered = volumes.filter { it.readDisplayStatus != ReadStatus.READ }
        setContentsState(filtered, ReadStatus2.READ)
    }

    fun logDisplayState(count: Int?) {
        // Nothing is logged until a content manager exists.
        val contentManager = this.contentManager ?: return
        val tracker = AnalyticsTracker()
        val displayMode = this.getDisplayMode()
        // A null count is logged as null instead of a number string.
        val itemCount = count?.toString()
        tracker.logDisplayMode(displayMode, itemCount, contentManager.getSeriesId())
    }
}
