package unnamed

import com.ixvano.android.danimeapp.book.download.BookDownloadManager
import java.lang.ref.WeakReference

/**
 * Reader for webtoon content: always scrolls downward, and reports not cacheable, searchable or
 * bookmarkable. File reads go through the loader set by setSource.
 */
class WebtoonViewer(
    readingInfo: BookViewInfo,
    loader: WeakContentOpener
) :  ReaderBase(
    navigator             = BookPageNavigator(readingInfo.bookReadPosition.toPage()),
    layoutCalculator      = PageLayoutCalculator(),
    settingsManager       = ReaderSettings(),
    viewCaptureProvider   = loader,
    title                 = readingInfo.title,
    volumeTitle           = readingInfo.contentName,
    contentsUrl           = readingInfo.cdnUrl,
    contentId             = readingInfo.bookId,
    zoomHelper            = unnamed.ZoomHelper(),
    contentType           = readingInfo.contentType,
    titleId               = readingInfo.titleId,
    seriesInfo            = BookContentsDetail(readingInfo.thumbnailUrl),
    expirationDisplay     = readingInfo.expirationDisplayStatus,
    descriptionText       = readingInfo.descriptionLong,
    fontSettingsHelper    = FontSizeSetting(),
    lineSpacingSettings   = LineSpacingSettings(),
    themeManager          = ThemeManager(),
    analyzeState          = AnalyzeState(),
    animationController   = AnimationController(),
    tocState              = TocState(),
    seriesSalesUrl        = readingInfo.seriesSalesUrl,
    readEndInformation    = readingInfo.readEndInformation,
    pageDirectionSettings = readingInfo.dataType.toSettings(),
    saleDisplay           = readingInfo.saleDisplayStatus),
    FileStore,
    BookDataSource {

    override val viewerType: ContentType = ContentType.WEBTOON
    override fun isCacheable()    : Boolean          { return false }
    override fun onRefresh()                         { source?.release() }
    override fun isSearchable()   : Boolean          { return false }
    override val scrollDirection  : ReadingDirection get() { return ReadingDirection.FIXED_DOWN_DIRECTION }
    override fun onDestroy()                         { tocListenerRef?.get()?.onLoadingFinished() ; source?.checkSales() }
    override fun isBookmarkable() : Boolean          { return false }
    override fun sendProgress()                      {
        tocState().setTocTitle(ContentTitleBuilder(title(), volumeTitle()))
        tocState().loadChapters()
    }
    override fun onResume() {
        super.onResume()
        pageNavigator().resume()
    }

    private var source: BookContentLoader? = null
    private var downloadStarted: Boolean = false

    private fun  requestDownload() {
        // Only a completed download is skipped. A null status (no stored record) still requests
        // one.
        if (downloadStatus == DownloadStatus.COMPLETE_DOWNLOAD) {
            return
        }
        BookDownloadManager.instance().requestSingleDownload(contentId, viewerType)
    }

    // The download is requested only once per viewer instance.
    override fun ensureDownloaded() {
        if (!downloadStarted) {
            requestDownload()
            // The flag is set even when the request was skipped as already complete, so later
            // calls never request again.
            downloadStarted = true
        }
    }

    fun setSource(contentLoader: BookContentLoader?) {
        source = contentLoader
    }

    /**
     * Returns null until a loader has been set.
     */
    override fun readBytes(atPath: String): ByteArray? {
        return source?.getContentBytes(atPath)
    }

    override fun deleteFile(atPath: String) {
        source?.removePending(atPath)
    }

    override fun onError(requestError: DaniMeError) {
        // The listener is held weakly; if it has been collected, both calls are skipped.
        tocListenerRef?.get()?.onLoadingStarted()
        tocListenerRef?.get()?.onError(requestError)
    }

    companion object {
        fun open(
            readingInfo: BookViewInfo,
            prepared: (WebtoonViewer) -> Unit,
            errorCallback: (DaniMeError) -> Unit,
        ) {
            val opener = WeakContentOpener()
            val viewer = WebtoonViewer(readingInfo, opener)
            // The viewer needs the opener at construction, so the link back can only be set
            // afterwards. It is weak, so the opener does not keep the viewer alive.
            opener.setProvider(WeakReference(viewer))
            // Must come before the loader is built, which receives this status, and before
            // requestDownload reads it.
            viewer.downloadStatus = parseStatus(readingInfo.bookId)
            val contentLoader = BookContentLoader(
                readingInfo.cdnUrl,
                readingInfo.bookId,
                viewer.downloadStatus,
                viewer
            )
            // Set before loadViewer, so reads during loading reach the loader instead of returning
            // null.
            viewer.setSource(contentLoader)
            contentLoader.loadViewer(
                prepared = { prepared(viewer) },
                noPages = { },
                errorCallback = { error -> errorCallback(error) }
            )
        }

        fun parseStatus(contentId: String): DownloadStatus? {
            val contents = BookContentsStore().findByContentId(contentId)
            // Null when no stored record matches contentId.
            return contents?.downloadStatus
        }
    }

}
