/*
 * Serves the volume detail modal. It looks up content through the weakly held library callback,
 * forwards enqueue, download and delete requests to BookDownloadManager, and reports to the weakly
 * held view listener. Opening runs startOpen, then checkNeedDownload, then either startDownload
 * with its progress, success and failure callbacks, or onOpenReady. The isOpening flag rejects
 * overlapping opens; failures and cancelDownload reset it, but a successful open leaves it set
 * until clearOpening is called. The tracking and refresh methods read modalHolder, so they do
 * nothing until bindModal has run.
 */
package unnamed

import com.ixvano.android.danimeapp.book.download.BookDownloadManager
import com.ixvano.android.danimeapp.book.download.SingleEpubBookDownloader
import com.ixvano.android.danimeapp.book.library.UpdateDispatcher
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.network.Network
import java.lang.ref.WeakReference

/**
 * 詳細モーダルのダウンロードとオープンを担当する Presenter。
 */
class VolumeDownloadPresenter (
    listener: VolumeDetailCallbacks,
    callback: BookLibraryListener
    ): StringTransformer, Cancellable {
    /**
     * Stays null until bindModal runs. While it is null, getModalInfo returns null and the methods
     * that depend on it return early.
     */
    private var modalHolder: BookDetailPresenter? = null

    /**
     * Both targets are held weakly, so every use goes through get(). Once a target has been
     * collected, its calls are skipped without error.
     */
    private var listenerRef: WeakReference<VolumeDetailCallbacks>? = WeakReference(listener)
    private var callbackRef: WeakReference<BookLibraryListener>? = WeakReference(callback)

    private var downloadTask: SingleEpubBookDownloader? = null
    private var isOpening = false

    override fun transform(contentId: String): String? {
        return callbackRef?.get()?.transformContentId(contentId)
    }

    fun trackEvent(event:String){
        // Nothing is logged when no modal is bound or the library cannot resolve the key. The
        // logged id is the one from the found content.
        val key = getModalInfo()?.contentId ?: return
        val value = callbackRef?.get()?.findBookContent(key) ?: return
        AnalyticsTracker().logEvent(event, value.contentId)
    }

    fun trackOperation(operation:String){
        AnalyticsTracker().logOperation("Volume_modal", operation, getModalInfo()?.contentId)
    }

    fun trackVolumeDetail() {
        val info = getModalInfo() ?: return
        AnalyticsTracker().logVolumeDetail(info.contentId)
    }

    fun trackContent(contentId: String) {
        val key = getModalInfo()?.contentId ?: return
        val content = callbackRef?.get()?.findBookContent(key)?:return
        AnalyticsTracker().logContent(content.contentId, contentId)
    }

    fun refreshIfCurrent(contentId: String) {
        val currentKey = getModalInfo()?.contentId
        if (contentId == currentKey) {
            modalHolder?.refresh(contentId)
        }
    }

    fun removeIfCurrent(contentId: String) {
        val currentKey = getModalInfo()?.contentId
        if (contentId == currentKey) {
            modalHolder?.refresh(contentId)
        }
    }

    fun updateStatus(status:ReadStatus2){
        val info = modalHolder?.info?:return
        // The syncer runs sendPending before saveReadStatus. The dispatched update then pushes the
        // new status to the library views.
        val syncer = ReadStatusSyncer(info.contentId, status, ContentMeta()).apply {
            sendPending()
            saveReadStatus()
        }
        val update = BookContentUpdate(info.contentId, readStatus = status)
        UpdateDispatcher(update).dispatchFetch()
    }

    /**
     * Called back by the downloader after cancelDownload hands it this presenter. Clearing
     * downloadTask means a later startDownload does nothing until startOpen creates a new
     * downloader.
     */
    override fun cancelCompleted() {
        listenerRef?.get()?.hideDownloadProgress()
        downloadTask = null
    }

    fun requestDownload(contentId: String, bookDownloadRequestDelegate: DeleteDelegate) {
        val content = callbackRef?.get()?.findBookContent(contentId)?:return
        val list = mutableListOf(content)
        BookDownloadManager.instance.requestContentDownload(
            list,
            bookDownloadRequestDelegate,
            false,
            "Volume_modal"
        )
    }

    fun bindModal(bookVolumeDetailModalInfo: BookVolumeDetailModalInfo){
        val holder = BookDetailPresenter(bookVolumeDetailModalInfo, this)
        this.modalHolder = holder
    }

    fun isNetworkAvailable(): Boolean {
        return Network.getInstance().isNetworkOk()
    }

    /**
     * finishCallback runs only when the content is found. In contrast, deleteDownloadFile calls it
     * in both cases.
     */
    fun enqueueDownload(contentId: String, finishCallback:()->Unit) {
        val content = callbackRef?.get()?.findBookContent(contentId)
        if (content != null) {
            val list = listOf(content)
            BookDownloadManager.instance.enqueueContents(list)
            finishCallback()
        }
    }

    fun updateReadStatus(status: ReadStatus) {
        // READ maps to READ, and every other status maps to UNREAD.
        updateStatus(if (status == ReadStatus.READ) ReadStatus2.READ else ReadStatus2.UNREAD)
    }

    /** Shows the DELETING state at once; deleteDownloadFile then removes the file. */
    fun markDeleting(contentId: String) {
        UpdateDispatcher(BookContentUpdate(contentId, downloadStatus = DownloadStatus.DELETING_DOWNLOAD)).dispatchFetch()
    }

    fun deleteDownloadFile(contentId: String, finishCallback: () -> Unit) {
        // Even when the content is missing, the callback still runs, so the caller does not wait
        // forever.
        val content = callbackRef?.get()?.findBookContent(contentId) ?: run {
            finishCallback()
            return
        }
        BookDownloadManager.instance.deleteBookContents(listOf(content), null, finishCallback)
    }

    /** Binds the modal to another volume of the series (next or previous). */
    fun showVolume(contentId: String) {
        modalHolder?.refresh(contentId)
        trackVolumeDetail()
    }

    /** enqueueContents stops the content's running download. */
    fun cancelContentDownload(bookContent: ContentInfo2) {
        downloadBook(bookContent)
    }

    fun trackDialogEvent(event: String) {
        AnalyticsTracker().logOperation("Volume_modal_dialog", event, getModalInfo()?.contentId)
    }

    fun downloadBook(bookContent: ContentInfo2) {
        val list = mutableListOf(bookContent)
        BookDownloadManager.instance.enqueueContents(list)
    }

    fun openBook(contentId: String) {
        val content = callbackRef?.get()?.findBookContent(contentId)
        // When the content is missing, the library callback is told and the modal is left
        // unchanged.
        if (content == null){
            callbackRef?.get()?.onBookContentMissing()
            return
        }
        modalHolder?.refresh(contentId)
        callbackRef?.get()?.onOpenBook(contentId)
    }

    /**
     * Start download and open book
     */
    fun startOpen(contentId: String) {
        // While an open is in progress, a second call is logged and dropped. For example, a double
        // tap opens only once.
        if (isOpening) {
            Log.v("failed open $contentId,  because conflict opening book transaction.")
            return
        }
        isOpening = true
        val downloader = SingleEpubBookDownloader(contentId)
        // Kept in a field so that startDownload and cancelDownload can reach the same downloader
        // later.
        downloadTask = downloader
        downloader.checkNeedDownload(
            needDownloadCallback = { startDownload(contentId) },
            notNeedDownloadCallback = { onOpenReady(contentId) },
            errorCallback = { error -> onOpenFailed(error) }
        )
    }

    fun clearOpening() {
        isOpening = false
    }

    fun getModalInfo(): BookVolumeDetailModalInfo?{
        return modalHolder?.info
    }

    fun cancelDownload() {
        // The weak holder lets the downloader call back cancelCompleted without keeping the
        // presenter alive. The guard is released at once, without waiting for that callback.
        val holder = WeakReference<Cancellable>(this)
        downloadTask?.cancel(holder)
        isOpening = false
    }

    //------ Private

    private fun startDownload(contentId: String) {
        trackOperation("EpubBookDownload")
        listenerRef?.get()?.showDownloadProgress()
        // Safe-called because cancelCompleted may already have cleared downloadTask, in which case
        // nothing starts.
        downloadTask?.start(
            progressCallback = { downloaded, max -> onProgress(downloaded, max) },
            completeCallback = { onDownloadSuccess(contentId) },
            errorCallback = { error -> onDownloadFailed(contentId, error) }
        )
    }

    /**
     * DL進捗コールバック
     */
    private fun onProgress(downloaded: Int?, max: Int?) {
        // Progress is forwarded only when both values are known. For example, (40, 100) draws 40
        // of 100, while (null, 100) is ignored.
        if (downloaded != null && max != null) {
            listenerRef?.get()?.updateProgressCircle(downloaded, max)
        }
    }

    private fun onDownloadSuccess(contentId: String) {
        listenerRef?.get()?.hideDownloadCancelDialog()
        listenerRef?.get()?.hideDownloadProgress()
        // isOpening stays true here. The caller releases it through clearOpening.
        listenerRef?.get()?.prepareBookActivity(contentId)
    }

    private fun onDownloadFailed(contentId: String, error: DaniMeError) {
        listenerRef?.get()?.hideDownloadCancelDialog()
        listenerRef?.get()?.hideDownloadProgress()
        listenerRef?.get()?.showError(error)
        isOpening = false
        // The rogue-device event is logged after the error is already shown.
        if (error.isRogueDevice) {
            AnalyticsTracker().logRogueDevice("Volume_modal", contentId)
        }
    }

    private fun onOpenReady(contentId: String) {
        listenerRef?.get()?.prepareBookActivity(contentId)
    }

    private fun onOpenFailed(error: DaniMeError) {
        // No-signal errors appear as a toast, with empty text if the message is null. All other
        // errors go to showError. Both paths release the open guard.
        if (error.isNoSignal) {
            listenerRef?.get()?.showToast(error.message ?: "")
        } else {
            listenerRef?.get()?.showError(error)
        }
        isOpening = false
    }
}
