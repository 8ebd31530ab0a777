package unnamed

import com.talbeza.bookreader.ViewerError
import com.ixvano.android.danimeapp.log.Log
import jp.welvimex.android.mars.core.DrawListener
import java.lang.ref.WeakReference

/**
 * One opened book as the viewer drives it (BookViewer for fixed layout, WebtoonViewer, EpubBook for
 * reflow): the volume's details, its page navigator and character settings, and the listener of
 * the reader view's analysis, draw and error events.
 */
abstract class ReaderBase(
    val navigator: BookPageNavigator,
    val layoutCalculator: PageLayoutCalculator,
    val settingsManager: ReaderSettings,
    val viewCaptureProvider: BookSource,
    val title: String,
    val volumeTitle: String,
    val contentsUrl: String,
    val contentId: String,
    val zoomHelper: ZoomHelper,
    val contentType: BookContentType,
    val titleId: String,
    val seriesInfo: BookContentsDetail,
    val expirationDisplay: ContentState,
    val descriptionText: String,
    val fontSettingsHelper: FontSizeSetting,
    val lineSpacingSettings: LineSpacingSettings,
    val themeManager: ThemeManager,
    val analyzeState: AnalyzeState,
    val animationController: AnimationController,
    val tocState: TocState,
    val seriesSalesUrl: String,
    val readEndInformation: ReadEndInformation,
    val pageDirectionSettings: String,
    val saleDisplayStatus: SaleInfo,
) : StateListener2, ViewerErrorCallback, DrawListener {

    /** The local download state; null when the store holds no record of the book. */
    var downloadStatus: DownloadStatus? = null

    /** The viewer screen, held weakly; it hears loading starts, ends and errors. */
    var tocListenerRef: WeakReference<BookTocEventListener>? = null
        private set

    private var opened = false

    abstract fun getContentType(): ContentType

    abstract fun getReadingDirection(): ReadingDirection

    fun getContent(): BookSource = viewCaptureProvider

    fun getReaderSettings(): ReaderSettings = settingsManager

    fun getTocList(): TocState = tocState

    fun setEventListener(listener: WeakReference<BookTocEventListener>?) {
        tocListenerRef = listener
    }

    /** The loading listener the viewer screen gives, when it is one. */
    protected fun loadListener(): ReaderLoadListener? = tocListenerRef?.get() as? ReaderLoadListener

    /** Sets the table of contents' title and reloads its chapters from the reader view. */
    open fun updateToc() {
        tocState.setTocTitle(ContentTitleBuilder(title, volumeTitle))
        tocState.loadChapters()
    }

    /** The book has been opened in the reader view; the loading that startLoading began ends. */
    open fun onOpened() {
        opened = true
        loadListener()?.onLoadFinished()
    }

    /** Readies the reader view before the book is opened in it (a reflow book applies its stored layout cache). */
    open fun prepare() {}

    /** The reader view opens the book: the viewer screen shows its loading until [onOpened]. */
    fun startLoading() {
        loadListener()?.onLoadStarted()
    }

    /** Fixed-layout and webtoon pages are shown on the viewer's default ground; reflow text keeps its theme. */
    fun isConfigurationResetRequired(): Boolean = getContentType() != ContentType.REFLOW

    /** Once the book is open and laid out, runs [onReady] (fixed-layout readers start their download once). */
    fun checkReady() {
        if (isLoaded()) onReady()
    }

    /** The downloaded file was deleted: the status is read from the store again. */
    fun onDeleteRequested() {
        downloadStatus = BookContentsStore().findByContentId(contentId)?.downloadStatus
    }

    /** Keeps the shown page, so that [onResume] comes back to it. */
    fun pause() {
        navigator.captureCurrentUri()
    }

    /** Keeps the shown page before moving on, as a page move does. */
    fun prepareNextPage() {
        navigator.captureCurrentUri()
    }

    /** The shown page number is read from the viewer again (a number the slider stored is dropped). */
    fun updateCurrentPage() {
        navigator.resetPageNumber()
    }

    fun isAtStart(): Boolean {
        return navigator.isFirstPage()
    }

    fun isAtEnd(): Boolean {
        val total = navigator.getTotalPages()
        return total != null && navigator.getPageNumber() == total
    }

    fun canMoveBackward(): Boolean = !isAtStart()

    fun canMoveForward(): Boolean = !isAtEnd()

    fun isOpened(): Boolean = opened

    /** The book counts as not opened again, so the next finished draw opens it anew. */
    fun reset() {
        opened = false
    }

    fun isLoaded(): Boolean = opened && !analyzeState.isAnalyzing()

    /** The first pages are shown; fixed-layout readers start their download here. */
    open fun onReady() {}

    open fun onResume() {
        navigator.flushPendingUri()
    }

    open fun releaseResources() {
        opened = false
    }

    /** Reapplies the stored character settings to the reader view. */
    fun applyStoredSettings() {
        themeManager.changeTheme(themeManager.getTheme())
        lineSpacingSettings.setLineSpacing(lineSpacingSettings.loadLineSpacing())
        fontSettingsHelper.applyStoredSize()
    }

    fun changeFontSize(step: FontSizeStep) = fontSettingsHelper.changeFontSize(step)

    fun changeLineSpacing(mode: LineSpacingMode) = lineSpacingSettings.applyLineSpacing(mode)

    fun setTheme(theme: AppTheme) = themeManager.changeTheme(theme)

    fun getTheme(): AppTheme = themeManager.getTheme()

    fun moveToNeighborPage(neighbor: PageNeighbor) = navigator.setNeighbor(neighbor)

    /** Moves to a link inside the book; once there, the new page is the one [onResume] comes back to. */
    fun navigateTo(uri: android.net.Uri, onSuccess: () -> Unit, onError: () -> Unit) =
        navigator.loadUri(uri, { navigator.captureCurrentUri(); onSuccess() }, onError)

    fun getLineSpacing(): LineSpacing = lineSpacingSettings.loadLineSpacing()

    fun getFontSizeInfo(): FontSizeSetting.FontSize = fontSettingsHelper.current()

    /** Shows the book in the given size; the stored size stays. */
    fun setFontSizeInfo(fontSize: FontSizeSetting.FontSize?) {
        ViewBridge.getInstance()?.setFontSizeAndAnalyze((fontSize ?: return).percentage())
    }

    fun setLineSpacing(lineSpacing: LineSpacing?) {
        lineSpacingSettings.setLineSpacing(lineSpacing ?: return)
    }

    /** Asks the content source again (a fixed-layout reader checks the sale state anew). */
    open fun reload() {}

    /** Frees what the reader's content source holds. */
    open fun release() {}

    fun jumpToPage(page: Int, onSuccess: () -> Unit, onError: () -> Unit) = navigator.loadPage(page, onSuccess, onError)

    fun saveState() {
        navigator.savePosition(contentId)
        navigator.saveProgress(contentId)
        LastReadUpdater(ContentMeta()).updateLastRead(contentId)
    }

    override fun onEnabledChanged(enabled: Boolean) {}

    override fun onVisibilityChanged(visible: Boolean) {}

    override fun onAnalysisStart(isDrawing: Boolean) {
        analyzeState.setAnalyzing(true)
    }

    override fun onAnalysisFinish(isDrawing: Boolean) {
        analyzeState.setAnalyzing(false)
        updateToc()
    }

    override fun onDrawStarted() {}

    override fun onDrawFinished() {
        if (!opened) {
            onOpened()
            onReady()
        }
    }

    override fun onViewerError(error: ViewerError) {
        Log.v("viewer error ${error.errorType}")
    }
}

/** The viewer screen as a reader tells it of loading. */
interface ReaderLoadListener {
    fun onLoadStarted()

    fun onLoadFinished()

    fun onError(error: DaniMeError)
}
