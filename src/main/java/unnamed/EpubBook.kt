/*
 * Presents a reflowable EPUB opened by an EpubContentReader as a reader book and serves its
 * archive entries to the viewer through ContentProvider. loadBook is the entry point: it opens the
 * file and, when the reader reports success, builds the book and wires a weakly referenced content
 * source back to it. prepare applies previously saved viewer analysis for the contentId, while
 * loadCacheAsync fetches fresh analysis from the ViewBridge and saves it, retrying while the
 * bridge has none. stopLoading halts that retry chain, and releaseResources closes the underlying
 * reader.
 */
package unnamed

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.log.Log
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import android.os.Handler
import android.os.Looper

class EpubBook(
    readingInfo: BookViewInfo,
    loader: WeakContentSource,
    epubContents: EpubContentReader) : ReaderBase(
    BookPageNavigator(readingInfo.bookReadPosition.position),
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
    BookContentsDetail(readingInfo.thumbnailUrl),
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
    readingInfo.dataType.value,
    saleDisplayStatus = readingInfo.saleDisplayStatus
), ContentProvider {
    private val contents = epubContents

    override fun getContentType(): ContentType = ContentType.REFLOW

    override fun getReadingDirection(): ReadingDirection = ReadingDirection.DYNAMIC_DIRECTION

    /**
     * The chapter list is reloaded from the bridge each time, after the title is set from the book
     * and volume titles.
     */
    override fun updateToc(){
        tocState.setTocTitle(
            ContentTitleBuilder(
                this.title,
                this.volumeTitle
            )
        )
        tocState.loadChapters()
    }

    fun isCacheable(): Boolean {
        return true
    }

    fun isFixedLayout(): Boolean {
        return false
    }

    fun isSpreadEnabled(): Boolean {
        return false
    }

    override fun getContentSize(path: String): Long {
        return contents.getEntrySize(path)
    }

    @Throws(IOException::class)
    override fun openStream(path: String): InputStream? {
        return contents.openStream(path)
    }

    override fun close() {
        contents.close()
    }

    fun isPagingEnabled(): Boolean {
        return false
    }



    /**
     * The parent's resources are released first, then the content reader is closed.
     */
    override fun releaseResources() {
        super.releaseResources()
        close()
    }

    override fun prepare() = applyCacheToViewer()

    fun applyCacheToViewer(){
        // Read once; a missing cache simply leaves the viewer to analyse the content itself.
        val cacheData: String? = AnalyzedCache(this.contentId).read() //リトライは無し
        if (cacheData != null){
            Log.v("Apply cache for Viewer.")
            val bridge = ViewBridge.getInstance()
            bridge?.loadCacheData(cacheData)
        }
    }

    var retryCount = 0
    fun loadCacheAsync(){
        // Checked on every call, including delayed retries, so stopLoading ends a pending retry
        // when it fires.
        if (loadingStopped) return
        val book = this
        MainThreadRunner.post {
            val bridge = ViewBridge.getInstance()
            val cacheData: String? = bridge?.getCacheData()
            if (cacheData != null){
                Log.v("cache is exist.")
                AnalyzedCache(book.contentId).write(cacheData)
                // The counter is reset so a later null read gets a full set of retries again.
                retryCount = 0
            } else{
                Log.v("cache is null.")
                // Post-increment: reads with count 0, 1 and 2 retry, so there are at most three
                // retries after the first null read. Each one is scheduled on the main thread after
                // a one-second delay.
                if(retryCount++ < 3) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        Log.v("get cache retry start. retryCount:$retryCount")
                        book.loadCacheAsync()
                    }, 1000L)
                }
            }
        }
    }

    private var loadingStopped = false
    fun stopLoading(){
        loadingStopped = true
    }

    companion object {
        private fun reportError(error: DaniMeError, bookId: String) {
            val builder =
                FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BOOK, error.errorCode)
            builder.setExtraInfo1(bookId)
            val alertErrorLog = builder.build()
            FADispatcher.getInstance().logAlertError(alertErrorLog)
        }

        fun loadBook(
            readingInfo: BookViewInfo,
            successLoadCallback: (callback: EpubBook?) -> Unit,
            errorLoadCallback: (callback: DaniMeError) -> Unit
        ) {
            // Assigned only inside the success callback, when the reader reports the archive is
            // ready.
            lateinit var book: EpubBook
            try {
                val filePath = EpubFile(readingInfo.bookId).getFilePath()
                val contentReader = EpubContentReader(filePath, readingInfo.bookId)

                // The callback decides the outcome; loadBook itself returns without a result.
                contentReader.setListener(object : ContentHandler{

                    override fun onResult(result: ZipArchive.Status, error: DaniMeError?) {
                        if (ZipArchive.Status.SUCCESS == result) {
                            val loader = WeakContentSource()

                            book = EpubBook(readingInfo, loader, contentReader)
                            book.downloadStatus = DownloadStatus.COMPLETE_DOWNLOAD
                            // The loader keeps only a weak reference, so it does not keep the book
                            // alive on its own.
                            loader.setContentRef(WeakReference<ContentProvider>(book))
                            successLoadCallback(book)
                        } else {
                            // A local copy of the parameter lets a missing or unexpected error be
                            // replaced.
                            var error = error
                            // A DRM empty-data error is passed through unchanged and unreported; a
                            // null or any other error becomes the generic get-data failure and is
                            // reported for analytics.
                            if (error== null || !error.isDrmEmptyData) {
                                error = DaniMeError(
                                    ErrorCategory2.LicenseError,
                                    ErrorCategory.EPUBBookCreateError,
                                    ErrorReason.NotExpectedObject,
                                    ErrorMessage(R.string.dialog_message_error_get_data_failed, null)
                                )
                                reportError(error, readingInfo.bookId)
                            }
                            errorLoadCallback(error)
                        }

                    }
                })
            } catch (e:Exception){
                // Failures while locating the file or building the reader are reported and passed
                // on as the same generic error.
                val error = DaniMeError(
                    ErrorCategory2.LicenseError,
                    ErrorCategory.EPUBBookCreateError,
                    ErrorReason.NotExpectedObject,
                    R.string.dialog_message_error_get_data_failed
                )
                reportError(error, readingInfo.bookId)
                errorLoadCallback(error)
            }
        }
    }
}
