/*
 * Reader for a webtoon-type book that builds its base reader from a BookViewInfo and serves
 * content bytes through an attached BookContentLoader. The companion's open builds a
 * WeakContentOpener, points it back at the new viewer, reads the stored download status, creates
 * the loader with that status and the viewer, and calls prepared from the loader's first config
 * callback. Byte reads and deletes are forwarded to the loader and do nothing while none is set.
 * When the viewer becomes ready, it requests a download once, unless the stored status is already
 * complete.
 */
package unnamed

import com.ixvano.android.danimeapp.book.download.BookDownloadManager
import java.lang.ref.WeakReference

class WebtoonViewer(
    readingInfo: BookViewInfo,
    loader: WeakContentOpener
) :  ReaderBase(
    navigator             = BookPageNavigator(readingInfo.bookReadPosition.position),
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
    pageDirectionSettings = readingInfo.dataType.value,
    saleDisplayStatus     = readingInfo.saleDisplayStatus),
    FileStore,
    BookDataSource {

    override fun getContentType(): ContentType = ContentType.WEBTOON
    fun isCacheable()       : Boolean          { return false }
    override fun release()                       { source?.release() }
    fun isSearchable()      : Boolean          { return false }
    override fun getReadingDirection(): ReadingDirection { return ReadingDirection.FIXED_DOWN_DIRECTION }
    /**
     * The listener hears that loading has started before the source is asked to check sales; with
     * no source set, only that notice is sent.
     */
    override fun reload()                            { loadListener()?.onLoadStarted() ; source?.checkSales() }
    fun isBookmarkable()    : Boolean          { return false }
    override fun updateToc()                         {
        tocState.setTocTitle(ContentTitleBuilder(title, volumeTitle))
        tocState.loadChapters()
    }
    override fun onResume() {
        super.onResume()
    }

    /**
     * Stays null until open calls setSource, so every forwarding method here uses a safe call.
     */
    private var source: BookContentLoader? = null
    private var downloadStarted: Boolean = false

    private fun  requestDownload() {
        // A null status, meaning no stored record, does not return here, so a download is still
        // requested.
        if (downloadStatus == DownloadStatus.COMPLETE_DOWNLOAD) {
            return
        }
        BookDownloadManager.instance.requestSingleDownload(contentId, getContentType())
    }

    // The download is requested only once per viewer instance.
    override fun onReady() {
        // The flag is set even when requestDownload returned early because the download was
        // complete, so later onReady calls never request again.
        if (!downloadStarted) {
            requestDownload()
            downloadStarted = true
        }
    }

    internal fun setSource(contentLoader: BookContentLoader?) {
        source = contentLoader
    }

    override fun readBytes(atPath: String): ByteArray? {
        return source?.getContentBytes(atPath)
    }

    override fun deleteFile(atPath: String) {
        source?.removePending(atPath)
    }

    override fun onError(requestError: DaniMeError) {
        // Finishing the load comes before the error report, and each step is skipped when no
        // listener is present.
        loadListener()?.onLoadFinished()
        loadListener()?.onError(requestError)
    }

    companion object {
        fun open(
            readingInfo: BookViewInfo,
            prepared: (WebtoonViewer) -> Unit,
            errorCallback: (DaniMeError) -> Unit,
        ) {
            val opener = WeakContentOpener()
            val viewer = WebtoonViewer(readingInfo, opener)
            // The opener went into the constructor before the viewer existed, so the link back is
            // set afterwards; the weak reference does not keep the viewer alive.
            opener.setProvider(WeakReference(viewer))
            // This must run before the loader is built, because the loader takes the status value
            // at construction.
            viewer.downloadStatus = parseStatus(readingInfo.bookId)
            val contentLoader = BookContentLoader(
                readingInfo.cdnUrl,
                readingInfo.bookId,
                viewer.downloadStatus,
                viewer
            )
            viewer.setSource(contentLoader)
            contentLoader.loadConfig(
                { prepared(viewer) },
                { },
                { error -> errorCallback(error) }
            )
        }

        /**
         * Returns null when the store has no entry for the id.
         */
        fun parseStatus(contentId: String): DownloadStatus? {
            val contents = BookContentsStore().findByContentId(contentId)
            return contents?.downloadStatus
        }
    }

}
