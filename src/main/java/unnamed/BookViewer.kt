/*
 * Builds a fixed-layout book reader on top of ReaderBase from a BookViewInfo, and hands file
 * reads, deletions, sales checks and release to a BookContentLoader. The open function is the
 * entry point: it creates the reader with a WeakContentOpener, looks up the stored download
 * status, attaches the loader through setEngine, then loads config and reports through prepared or
 * errorCallback. When the reader becomes ready, a download of the book is requested the first time
 * only, and skipped if it has already completed.
 */
package unnamed

import com.ixvano.android.danimeapp.book.download.BookDownloadManager
import java.lang.ref.WeakReference

class BookViewer(
    readingInfo: BookViewInfo,
    loader: WeakContentOpener,
) : ReaderBase(
    BookPageNavigator(
        readingInfo.bookReadPosition.position
    ),
    PageLayoutCalculator(),
    ReaderSettings(),
    loader,
    readingInfo.title,
    readingInfo.contentName,
    readingInfo.cdnUrl,
    readingInfo.bookId,
    ZoomHelper(),
    readingInfo.contentType,
    readingInfo.titleId,
    BookContentsDetail(
        readingInfo.thumbnailUrl
    ),
    readingInfo.expirationDisplayStatus,
    readingInfo.descriptionLong,
    FontSizeSetting(),
    LineSpacingSettings(),
    ThemeManager(),
    AnalyzeState(),
    AnimationController(),
    TocState(),
    readingInfo.seriesSalesUrl,
    readingInfo.readEndInformation,
    readingInfo.dataType.value(),
    saleDisplayStatus = readingInfo.saleDisplayStatus
), FileStore, BookDataSource {

    /**
     * Stays null until setEngine runs; while null, readBytes returns null and deleteFile, release
     * and reload do nothing to the loader.
     */
    private var engine: BookContentLoader? = null
    /**
     * Set after the first onReady so that later onReady calls do not request the download again.
     */
    private var downloadStarted: Boolean = false

    companion object {
        fun open(
            readingInfo: BookViewInfo,
            prepared: (reader: BookViewer) -> Unit,
            errorCallback: (error: DaniMeError) -> Unit,
        ) {
            val loader = WeakContentOpener()
            val reader = BookViewer(readingInfo, loader)
            // The opener gets the reader only through a WeakReference, so that link alone does not
            // keep the reader reachable.
            val weakReader = WeakReference(reader)
            loader.setProvider(weakReader)
            // Read before the loader is built because the loader takes this status; it is null
            // when no stored record matches the book id.
            reader.downloadStatus = findDownloadStatus(readingInfo.bookId)
            val contentLoader = BookContentLoader(
                readingInfo.cdnUrl,
                readingInfo.bookId,
                reader.downloadStatus,
                reader,
            )
            // Attached before loadConfig, so reads made through this reader during config loading
            // can reach the loader.
            reader.setEngine(contentLoader)
            contentLoader.loadConfig(
                { prepared(reader) },
                { },
                { errorCallback(it) },
            )
        }

        /**
         * Returns null when the store has no record for this content id.
         */
        fun findDownloadStatus(bookId: String): DownloadStatus? {
            val store = BookContentsStore()
            val record = store.findByContentId(bookId)
            return record?.downloadStatus
        }
    }

    override fun onOpened() {
        super.onOpened()
        navigator.captureCurrentUri()
    }

    override fun onReady() {
        if (!this.downloadStarted) {
            this.requestDownload()
            this.downloadStarted = true
        }
    }

    fun requestDownload() {
        // A null status or any status other than complete still goes on to request a download.
        if (downloadStatus == DownloadStatus.COMPLETE_DOWNLOAD) {
            return
        }

        BookDownloadManager.instance.requestSingleDownload(
            contentId,
            getContentType(),
        )
    }

    internal fun setEngine(contentLoader: BookContentLoader) {
        engine = contentLoader
    }

    override fun readBytes(atPath: String): ByteArray? {
        return engine?.getContentBytes(atPath)
    }

    override fun deleteFile(atPath: String) {
        engine?.removePending(atPath)
    }

    override fun onError(requestError: DaniMeError) {
        // The listener hears that loading finished before it gets the error, so loading state ends
        // first.
        loadListener()?.onLoadFinished()
        loadListener()?.onError(requestError)
    }

    override fun getContentType(): ContentType {
        return ContentType.FIX
    }

    override fun release() {
        engine?.release()
    }

    /**
     * Signals the start of loading, then asks the loader to check sales again.
     */
    override fun reload() {
        loadListener()?.onLoadStarted()
        engine?.checkSales()
    }

    fun isPositionTracked(): Boolean {
        return navigator.hasPageNumber()
    }

    /**
     * The table-of-contents title combines the book title with the volume title before the
     * chapters load.
     */
    override fun updateToc() {
        val contentTitleBuilder = ContentTitleBuilder(
            title,
            volumeTitle,
        )
        tocState.setTocTitle(contentTitleBuilder)
        tocState.loadChapters()
    }

    override fun getReadingDirection(): ReadingDirection {
        return ReadingDirection.DYNAMIC_DIRECTION
    }
}
