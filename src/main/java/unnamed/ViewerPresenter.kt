/*
 * Connects a book viewer screen to a ReaderBase book. At construction it wires the book into the
 * page view and starts loading; afterwards it forwards reader settings and navigation to the book,
 * logs analytics events and runs the open-and-download flow. openBook resolves the volume through
 * AccessStateResolver and picks either a dialog or startDownload from the volume's download and
 * purchase state. startDownload lets SingleEpubBookDownloader either download first or report the
 * volume ready, and the companion functions route those outcomes to the ReadEndListener's progress
 * views and error reports, clearing isOpening on errors. The presenter remembers the ViewBridge it
 * attached and detaches it only while that instance is still current.
 */
package unnamed

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.talbeza.bookreader.BookPageView
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.activity.StoreActivity
import com.ixvano.android.danimeapp.book.download.DeletableContent
import com.ixvano.android.danimeapp.book.download.DownloadConcurrency
import com.ixvano.android.danimeapp.book.download.SingleEpubBookDownloader
import com.ixvano.android.danimeapp.book.image.BitmapCache
import com.ixvano.android.danimeapp.book.library.BookLibrary
import com.ixvano.android.danimeapp.book.library.volume.BookLibraryVolumeActivity
import com.ixvano.android.danimeapp.book.library.volume.BookVolumeDetailActivity
import com.ixvano.android.danimeapp.activity.BaseActivity
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.log.Log
import java.lang.ref.WeakReference

/**
 * book receives nearly every call; showListener gets the dialogs and progress updates of the open
 * and download flow; eventListener is handed to the book weakly and also answers isPageBoundary
 * and page updates.
 */
class ViewerPresenter(
    private val book: ReaderBase,
    library: BookPageView,
    holderProvider: HolderProvider?,
    private val showListener: ReadEndListener,
    private val eventListener: BookTocEventListener,
    statusHolder: StatusHolder?,
) : Cancellable {

    /**
     * Source of the book ID, stored content, purchase flag, description and access state used by
     * openBook, reopenBook and logBookOperation.
     */
    private val accessStateResolver = AccessStateResolver(statusHolder)
    /**
     * Replaced by each startDownload and set to null by cancelCompleted; getDownloadContentId and
     * detachListener read whichever downloader is current.
     */
    private var downloader: SingleEpubBookDownloader? = null
    /**
     * Blocks a second startDownload. It is reset only by the error callbacks, detachListener and
     * clearOpeningFlag, so it stays true after onDownloadReady and onDownloadAborted until the
     * viewer's load of that volume fails (BookActivity.prepareBookActivity clears it then).
     */
    private var isOpening = false
    /**
     * Holds the checks posted by scheduleBookCheck until they run; clearTaskQueue drops the
     * pending ones.
     */
    private val taskQueue = TaskQueue()

    init {
        // Kotlin runs init blocks and property initializers in declaration order, so the bridge
        // property below captures the instance attached here.
        ViewBridge.attach(library, holderProvider)
        // The book gets only a weak reference; this presenter's eventListener property is what
        // keeps the listener reachable.
        book.setEventListener(WeakReference<BookTocEventListener>(eventListener))
        book.prepare()
        library.setViewerErrorListener(book)
        library.setAnalysisListener(book)
        library.setDrawListener(book)
        // Defaults are applied before startLoading, so the first load already uses them.
        if (book.isConfigurationResetRequired()) {
            library.configuration.applyDefaults()
        }
        book.startLoading()
    }

    /** The bridge this viewer attached (a next volume's viewer attaches its own before this one is destroyed). */
    private val bridge = ViewBridge.getInstance()

    /**
     * Builds the event bundle with the content ID, a tracker UUID and the Viewer screen name;
     * handleDownloadError calls it only for errors that report an expired session.
     */
    private fun sendViewerEvent(contentId: String?) {
        Bundle().apply {
            putString("content_id", contentId)
            putString("uuid", AnalyticsTracker().getUuid())
            putString("screen_name", "Viewer")
        }.also {
            FADispatcher.getInstance().sendEvent(AnalyticsEvent.DOWNLOAD_ROOT_JAILBREAK_DETECTION, it)
        }
    }

    fun releaseBookResources() {
        book.releaseResources()
    }

    fun deleteBook() {
        // The stored download status for this content ID and type is reset before the book is told
        // about the delete.
        book.getContentType().let {
            ContentInfo2.resetDownloadStatus(DeletableContent.create(book.contentId, it))
        }
        book.onDeleteRequested()
    }

    fun logViewerOperation(operation: String) {
        AnalyticsTracker().logViewerOperation("Viewer", operation, getDownloadContentId())
    }

    fun getReaderConfig(): AnimationController {
        return book.animationController
    }

    fun logBookEvent(value: String?) {
        AnalyticsTracker().logBookEvent(book, value)
    }

    fun getDisplayMode(): ContentType {
        return book.getContentType()
    }

    fun logScreenView(screenName: String) {
        AnalyticsTracker().logScreenContent(screenName, book.contentId)
    }

    fun logScreenError(screenName: String, errorCode: String) {
        AnalyticsTracker().sendErrorEvent(errorCode, book.contentId, screenName)
    }

    fun getPageInfo(): BookPageNavigator {
        return book.navigator
    }

    fun getScreenNameForActivity(reference: WeakReference<BaseActivity>?): String? {
        // A null or cleared reference, or an activity of any other type, gives null.
        val activity = reference?.get()
        if (activity is StoreActivity) return "WebView"
        if (activity is BookLibraryVolumeActivity) return "Library_volumelist"
        if (activity is BookVolumeDetailActivity) return "Volume_modal"
        return null
    }

    fun logScreenOpen(screenName: String) {
        AnalyticsTracker().logScreenOpen(book.contentId, screenName, "BookActivity")
    }

    fun getContentId(): String {
        return book.contentId
    }

    fun logComicTocOpened() {
        AnalyticsTracker().logScreenOpen(book.contentId, "Viewer_comic_contents_modal", "BookComicTocActivity")
    }

    fun getTocList(): TocState {
        return book.getTocList()
    }

    fun logNovelTocOpened() {
        AnalyticsTracker().logScreenOpen(book.contentId, "Viewer_novel_contents_modal", "BookLightNovelTocActivity")
    }

    fun getDownloadContentId(): String? {
        return downloader?.contentId
    }

    fun logSeriesDetailOpened() {
        AnalyticsTracker().logScreenOpen(book.contentId, "Viewer_volume_modal", "BookSeriesDetailActivity")
    }

    /**
     * The volume's display states as the contents store holds them; null when it has no entry for
     * the book.
     */
    fun buildBookInfo(): BookInfo? {
        val record = BookContentsStore().findByContentId(book.contentId) ?: return null
        val content = ContentInfo2.fromInfoData(record)
        return BookInfo(
            content.bookVolumeTitle,
            content.downloadDisplayStatus,
            content.expirationDisplayStatus,
            content.readDisplayStatus,
            content.saleDisplayStatus
        )
    }

    fun logPageMove(page: Int) {
        AnalyticsTracker().logPageMove(book, page)
    }

    fun getBookSettings(): ReaderSettings {
        return book.getReaderSettings()
    }

    fun refreshBook() {
        book.reload()
    }

    fun getNavigationState(): PageLayoutCalculator {
        return book.layoutCalculator
    }

    fun applyCurrentSettings() {
      // Each setting is read from the book and set back, so the setters run again with the current
      // values.
      applyLayout(book.getFontSizeInfo())
      applyFontSettings(book.getLineSpacing())
      book.getTheme().let {
        book.setTheme(it)
      }
    }

    fun getViewerState(): AnalyzeState {
      return book.analyzeState
    }

    fun applyLayout(fontSizeInfo: FontSizeSetting.FontSize?) {
        book.setFontSizeInfo(fontSizeInfo)
    }

    fun openLink(url: Uri, activity: ComponentActivity, internalSuccessCallback: () -> Unit) {

        // URLs with a scheme are handed to an external app, the rest are navigated inside the book
        if (url.scheme != null) {
            // A launch failure is only logged; the success callback is not called on this path.
            try {
                ExternalUrlLauncher(url).launch(activity)
            } catch (e: java.lang.Exception) {
                Log.v("external scheme failed")
            }
        } else {
            // Success calls internalSuccessCallback; failure only logs.
            book.navigateTo(url, internalSuccessCallback) {
              logInternalSchemeFailed()
            }
        }
    }

    fun limitParallelDownloadIfNeeded() {
        // A null status only logs; any status other than COMPLETE_DOWNLOAD turns on the
        // DownloadConcurrency override, which pauseDownloads clears again.
        book.downloadStatus.also {
            if (it == null) {
                Log.v("download status is null")
            } else if (it != DownloadStatus.COMPLETE_DOWNLOAD) {
                Log.v("not complete download limit parallel download ")
                DownloadConcurrency.getInstance().enableOverride()
            } else {
                Log.v("complete download not limit parallel download")
            }
        }
    }

    fun applyFontSettings(lineSpacing: LineSpacing?) {
        book.setLineSpacing(lineSpacing)
    }

    fun isLoadingComplete(): Boolean {
        return book.isLoaded()
    }

    fun applyThemeChange(changeTheme: AppTheme) {
        book.setTheme(changeTheme)
    }

    fun isPageBoundary(): Boolean {
        return eventListener.isPageBoundary()
    }

    fun resetBookState() {
        book.reset()
    }

    fun isBookOpen(): Boolean {
        return book.isOpened()
    }

    fun showCurrentPage() {
        book.updateCurrentPage()
        // REFLOW books push their navigator and WEBTOON or FIX books push their animation
        // controller to eventListener; the when has no other branch, so any other type gets only
        // the refresh.
        when (book.getContentType()) {
            ContentType.REFLOW -> eventListener.updatePageInfo(getPageInfo())
            ContentType.WEBTOON, ContentType.FIX -> eventListener.updateAnimationController(getReaderConfig())
        }
    }

    fun jumpToPage(page: Int) {
        // The move's outcome is not waited for.
        book.jumpToPage(page, {}, {})
    }

    fun scheduleBookCheck() {
        // Runs later through taskQueue, so clearTaskQueue can cancel it before the book is
        // checked.
        taskQueue.post {
            book.checkReady()
        }
    }

    fun prepareNextPage() {
        book.prepareNextPage()
    }

    fun moveToNeighborPage(neighborPageDirection: PageNeighbor) {
        book.moveToNeighborPage(neighborPageDirection)
    }

    fun navigateToTocItem(bookTocItem: BookTocItem, successCallback: () -> Unit, errorCallback: () -> Unit) {
        // Both a missing href and a failed navigation end in errorCallback, so the caller sees a
        // single failure path.
        bookTocItem.getHref()?.let { navigationUrl ->
            val uri = Uri.parse(navigationUrl)
            book.navigateTo(uri, successCallback, errorCallback)
        } ?: errorCallback()
    }

    fun clearTaskQueue() {
        taskQueue.clear()
    }


    fun logViewerScreen() {
        logScreenOpen("Viewer")
    }

    private fun logInternalSchemeFailed() {
        Log.v("internal scheme failed")
    }
    fun startDownload(contentId: String) {

        if (isOpening) {
            Log.v("failed open $contentId,  because conflict opening book transaction.")
            return
        }

        isOpening = true
        // The new downloader replaces any earlier one, so getDownloadContentId and detachListener
        // act on the latest attempt.
        val newDownloader = SingleEpubBookDownloader(contentId).also {
            downloader = it
        }
        // The three callbacks are needs-download (startEpubDownload), ready as is
        // (onDownloadReady) and check failed (handleDownloadFailure, which clears isOpening).
        newDownloader.checkNeedDownload({
            startEpubDownload(this, newDownloader, contentId)
        }, {
            onDownloadReady(this, contentId)
        }, {
            handleDownloadFailure(this, it)
        })
    }

    override fun cancelCompleted() {
        // Unlike detachListener, this leaves isOpening untouched.
        showListener.hideDownloadProgress()

        downloader = null
    }

    fun notifyBookShown() {
        book.onVisibilityChanged(true)
    }

    fun notifyBookHidden() {
        book.onVisibilityChanged(false)
    }

    fun reportBookError(bookRequestError: DaniMeError) {
        // Logs the error code and this book's content ID as a book alert; nothing is shown to the
        // user.
        FADispatcher.Companion.AlertErrorLogBuilder(
            AlertConstants.ALERT_ERROR_BOOK,
            bookRequestError.errorCode
        ).apply {
            setExtraInfo1(book.contentId)
        }.build().also {
            FADispatcher.getInstance().logAlertError(it)
        }
    }

    fun pauseBook() {
        book.pause()
    }

    fun resumeBook() {
        book.onResume()
    }

    fun detachListener() {
        // The cancel receives a weak reference to this presenter, and the flag is cleared right
        // away without waiting for cancelCompleted.
        downloader?.cancel(WeakReference(this))
        isOpening = false
    }
    fun releaseBook() {
        book.release()
    }

    fun reopenBook(isSubscription: Boolean) {
        // Opens again only when a book ID resolves for this mode; otherwise it returns without the
        // error report that openBook would make.
        accessStateResolver.getName(isSubscription)?.let { bookId ->
            openBook(isSubscription)
        } ?: return
    }

    fun loadTocPage(page: Int, successCallback: () -> Unit, errorCallback: () -> Unit) {
        book.jumpToPage(page, successCallback, errorCallback)
    }
    fun applyFontSize(changeSize: FontSizeStep) {
        book.changeFontSize(changeSize)
    }

    fun logBookReady() {
        AnalyticsTracker().logBookReady(book)
    }

    fun applyLineSpacing(changeLineSpacing: LineSpacingMode) {
        book.changeLineSpacing(changeLineSpacing)
    }

    fun openBook(isSubscription: Boolean) {

        val bookId = accessStateResolver.getName(isSubscription)
        // A missing book ID is an internal error: it is logged as an alert, reported, and the
        // screen finishes when the dialog is dismissed.
        if (bookId == null) {
            val err = DaniMeError(
                ErrorOrigin.AppInternalError,
                ErrorCategory.ContentsCreateError,
                ErrorReason.NotExpectedObject,
                R.string.dialog_message_error_not_expected_object
            )
            FADispatcher.Companion.AlertErrorLogBuilder(
                AlertConstants.ALERT_ERROR_BOOK,
                err.errorCode
            ).also {
                FADispatcher.getInstance()
                    .logAlertError(it.build())
            }
            showListener.reportError(err)
            showListener.setFinishOnDismiss(true)
            return
        }

        val content = accessStateResolver.loadContent(bookId)
        // Missing stored content gets only a toast, and the screen stays open.
        if (content == null) {
            showListener.showNoDataToast()
            return
        }

        val deliveryType = content.currentDownloadStatus
        val purchaseState = content.purchaseState
        // The same flag feeds both the open log and the choice between the offline-limit dialog
        // and a download.
        val wasRecentlyPurchased = accessStateResolver.checkFlag(isSubscription)

        logBookOpenDetails(isSubscription, bookId, deliveryType, purchaseState, wasRecentlyPurchased)

        // Worked cases: offline and downloaded with the flag set shows the offline-limit dialog,
        // and without it downloads; owned content downloads in both states; unowned content shows
        // the unavailable dialog in subscription mode and a leave confirmation otherwise, both
        // finishing on dismiss.
        when (accessStateResolver.resolveAccessState(deliveryType, purchaseState)) {

            AccessState.OFFLINE_NOT_DOWNLOADED -> {
                showListener.showUnavailableDialog()
                showListener.setFinishOnDismiss(true)
            }

            AccessState.OFFLINE_DOWNLOADED -> {
                if (wasRecentlyPurchased) {
                    showListener.showOfflineLimitDialog()
                } else {
                    startDownload(bookId)
                }
            }

            AccessState.OWNED_NOT_DOWNLOADED,
            AccessState.OWNED_DOWNLOADED -> startDownload(bookId)

            AccessState.UNOWNED -> {
                if (isSubscription) {
                    showListener.showUnavailableDialog()
                    showListener.setFinishOnDismiss(true)
                } else {
                    showListener.showLeaveConfirmationDialog(accessStateResolver.getDescription())
                    showListener.setFinishOnDismiss(true)
                }
            }
        }

    }

    fun logBookOpenEvent() {
        AnalyticsTracker().logBookOpen(book)
    }

    fun logBookCloseEvent() {
        AnalyticsTracker().logBookClose(book)
    }

    fun logBookDetail() {
        AnalyticsTracker().logBookDetail(book)
    }

    fun logBookSettings() {
        AnalyticsTracker().logBookSettings(book)
    }

    fun logBookOperation(operation: String) {
        // Always resolved in non-subscription mode; a null ID is passed on to the log as it is.
        val name = accessStateResolver.getName(false)
        AnalyticsTracker().logOperation(name, operation)
    }

    fun logBookError(errorCode: String) {
        AnalyticsTracker().logBookError(book, errorCode)
    }

    fun logBookOpenDetails(
        isSubscription: Boolean,
        bookId: String?,
        deliveryType: DownloadStatus?,
        purchaseState: PurchaseState?,
        isProductAcquired: Boolean
    ) {
        // The purchase state and the acquired flag are merged into a single text for the
        // open-detail log.
        val purchaseStatus = AnalyticsTracker.PurchaseStatusInfo.create(purchaseState, isProductAcquired)
        val statusText = purchaseStatus.describe()
        AnalyticsTracker().logBookOpenDetail(
            bookId,
            deliveryType,
            book,
            statusText,
            isSubscription
        )
    }

    fun logBookFinish() {
        AnalyticsTracker().logBookFinish(book)
    }

    fun canMoveBackward(): Boolean {
        return book.canMoveBackward()
    }

    fun logBookPageChange() {
        AnalyticsTracker().logBookPageChange(book)
    }

    fun onScroll(x: Float, y: Float) {
        book.zoomHelper.toggleZoom(x, y)
    }

    fun logLastPageScreen(lastPageScreenType: String) {
        AnalyticsTracker().logLastPageScreen(book, lastPageScreenType)
    }

    fun canMoveForward(): Boolean {
        return book.canMoveForward()
    }

    fun logBookLastPage() {
        AnalyticsTracker().logBookLastPage(book)
    }

    fun logBookCompleted() {
        AnalyticsTracker().logBookCompleted(book)
    }

    fun logBookSwipe() {
        AnalyticsTracker().logBookSwipe(book)
    }

    fun logBookPageTurn() {
        AnalyticsTracker().logBookPageTurn(book)
    }

    fun logLineSpacingChange(changeLineSpacing: LineSpacingMode) {
        AnalyticsTracker().logLineSpacingChange(book, changeLineSpacing)
    }

    fun logFontSizeChange(changeSize: FontSizeStep) {
        AnalyticsTracker().logFontSizeChange(book, changeSize)
    }

    fun logThemeChange(changeTheme: AppTheme) {
        AnalyticsTracker().logThemeChange(book, changeTheme)
    }

    companion object {

        fun startEpubDownload(presenter: ViewerPresenter, downloader: SingleEpubBookDownloader, contentId: String) {
            // Logs the operation and shows the progress view before start; the three callbacks
            // route progress, abort and error to the functions below.
            presenter.logViewerOperation("EpubBookDownload")
            presenter.showListener.showDownloadProgress()
            downloader.start(
                { current, total -> updateDownloadProgress(presenter, current, total) },
                { onDownloadAborted(presenter, contentId) },
                { handleDownloadError(presenter, contentId, it) }
            )
        }

        fun updateDownloadProgress(
            presenter: ViewerPresenter,
            current: Int?,
            total: Int?
        ) {
            // Updates with a missing count are dropped; for example, current 3 with total null
            // draws nothing.
            if (current != null && total != null) {
                presenter.showListener.updateProgressCircle(current, total)
            }
        }

        fun handleDownloadError(
            presenter: ViewerPresenter,
            contentId: String,
            error: DaniMeError
        ) {
            // The cancel dialog and the progress view close before the error is reported, and the
            // cleared flag lets a later startDownload run.
            presenter.showListener.hideDownloadCancelDialog()
            presenter.showListener.hideDownloadProgress()
            presenter.showListener.reportError(error)
            presenter.isOpening = false
            // Only expired-session errors also send the viewer event.
            if (error.isSessionExpired) {
                presenter.sendViewerEvent(contentId)
            }
        }

        fun onDownloadReady(
            presenter: ViewerPresenter,
            contentId: String
        ) {
            // This path never reaches startEpubDownload, so no progress view was shown and nothing
            // needs hiding.
            presenter.showListener.prepareBookActivity(contentId)
        }

        fun onDownloadAborted(
            presenter: ViewerPresenter,
            contentId: String
        ) {
            // An aborted download still hands the content ID to the activity, the same as
            // onDownloadReady, after the cancel dialog and the progress view close.
            presenter.showListener.hideDownloadCancelDialog()
            presenter.showListener.hideDownloadProgress()
            presenter.showListener.prepareBookActivity(contentId)
        }

        fun handleDownloadFailure(presenter: ViewerPresenter, error: DaniMeError) {
            // A failed check happens before any progress view exists, so only the error is
            // reported and the flag cleared.
            presenter.showListener.reportError(error)
            presenter.isOpening = false
        }
    }

    fun clearOpeningFlag() {
        isOpening = false
    }

    fun releaseBookCache() {
        // Identity check: if a later viewer has already attached its own bridge, this one leaves
        // that bridge attached.
        if (ViewBridge.getInstance() === bridge) ViewBridge.detach()
    }

    fun pauseDownloads() {
        // Turns off the override that limitParallelDownloadIfNeeded may have enabled.
        DownloadConcurrency.getInstance().clearOverride()
    }

    fun clearImageCache() {
        BitmapCache.instance.clear()
    }

    fun resumeViewer() {
        // State is saved before the book is marked visible and resumed; when the recently-read
        // sort is enabled, the library view is refreshed as well.
        book.saveState()
        notifyBookShown()
        book.onResume()
        if (AnimationSettings.getInstance().isRecentlyReadSortMethodEnabled()) {
            BookLibrary.getInstance()?.refreshView()
        }
    }

    fun pauseViewer() {
        // The position is read before the book is hidden and paused, so the tracker gets the page
        // that was on screen.
        latestItemTracker.handlePause(positionSender())
        notifyBookHidden()
        book.pause()
        if (AnimationSettings.getInstance().isRecentlyReadSortMethodEnabled()) {
            BookLibrary.getInstance()?.refreshView()
        }
    }


    // region: what BookActivity calls and the members above don't give

    /** Sends the shown position on close ([LatestItemTracker.handleClose]) and on going to the background ([LatestItemTracker.handlePause]). */
    private val latestItemTracker = LatestItemTracker()

    /** The shown page and progress of the book, for the server's latest viewer position (none before a page is shown). */
    private fun positionSender(): ContentResender {
        val position = book.navigator.createPosition(book.contentId)
        val progress = book.navigator.getProgress()
        // Both values are needed: a position without progress, or progress without a position,
        // sends an empty list.
        return ContentResender(if (position != null && progress != null) listOf(PositionProgress(position, progress)) else emptyList())
    }

    /** Saves the shown page and the progress of the book as its reading history, and sends them to the server. */
    fun saveReadingHistory() {
        book.saveState()
        // The book saves its state before the same shown position goes to the tracker's close
        // handling.
        latestItemTracker.handleClose(positionSender())
    }

    /** The end-of-read information of the book, for the end-of-read view. */
    fun getEndOfReadRecommendation(): ReadEndInformation {
        return book.readEndInformation
    }

    /** What the series detail screen shows of the book. */
    fun getSeriesDetailInfo(): BookSeriesInfo {
        return BookSeriesInfo(
            book.title,
            book.seriesSalesUrl,
            book.descriptionText,
            book.seriesInfo.thumbnailUrl,
            book.seriesInfo,
            // A book without limit (an Expiration without label) has no expiry line.
            book.expirationDisplay.takeUnless { it is ContentState.Expiration && it.text.isEmpty() }
                ?: ContentState.Default,
            book.saleDisplayStatus
        )
    }

    /** The arrow keys turn the page toward their side; other keys do nothing. */
    fun onKeyDown(keyCode: Int) {
        when (keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> moveToNeighborPage(PageNeighbor.LEFT)
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> moveToNeighborPage(PageNeighbor.RIGHT)
            android.view.KeyEvent.KEYCODE_DPAD_UP -> moveToNeighborPage(PageNeighbor.UP)
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> moveToNeighborPage(PageNeighbor.DOWN)
        }
    }
    // endregion
}
