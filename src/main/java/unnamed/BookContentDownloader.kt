/*
 * Downloads one book content file from a CDN into the prerender cache and then gets a licence for
 * it from the DRM manager, or gets the licence for an already cached file directly. download
 * checks the cache, builds the URL and sends a GET through BookHttpClient. The response is handled
 * on a shared single-thread executor: a good response is checked for storage, written and
 * licensed; a disconnect is retried on the same instance; any other status becomes an error. The
 * cancelled flag, set by cancel(), is read at several steps so that a cancelled download ends in
 * the cancel callback. Each error is logged as an alert with the content id before failure is
 * called.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.http.BookHttpClient
import com.ixvano.android.danimeapp.log.Log
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class BookContentDownloader(private val relativePath: String, private val contentId: String) {

    /**
     * Thirty seconds, passed to the HTTP client as its timeout in milliseconds.
     */
    private val timeoutMillis = 30 * 1000
    private val directory = PrerenderCache(contentId).getDirectoryPath()
    /**
     * Built from the constructor's contentId and relativePath, not from download's parameters of
     * the same names; fetchLicense and decrypt hand this path to the DRM manager.
     */
    private val contentPath = "${directory}/${relativePath}"
    /**
     * Assigned only once download reaches the request stage, so cancel() before that finds null
     * and just logs.
     */
    private var client: BookHttpClient? = null
    var cancelled = false
    var retrying = false
    /**
     * Kept on the instance because each retry calls download again on this same object, so the
     * count carries over from one attempt to the next.
     */
    var retryCount = 0

    /**
     * The contentId and relativePath parameters shadow the constructor properties; each outcome
     * ends in one of success, cancel or failure.
     */
    fun download(
        contentId: String,
        relativePath: String,
        cdnUrl: String,
        success: (BookContentDownloader) -> Unit,
        cancel: () -> Unit,
        failure: (DaniMeError) -> Unit
    ) {
        val contentAsFile = PrerenderCache(contentId)

        // 1. 既存ファイルがあればライセンス取得のみ
        if (contentAsFile.hasFile(relativePath)) {
            licenseExisting(contentId, relativePath, success, failure)
            return
        }

        // 2. CDN URL が空の場合はエラー
        if (cdnUrl.isEmpty()) {
            val error = DaniMeError(
                ErrorCategory2.ServerError, ErrorCategory.ConfigFileGetError, ErrorReason.EmptyCdnUrl, R.string.dialog_message_error_empty_cdn_url
            )
            showErrorAlert(error, contentId)
            failure(error)
            return
        }

        // 3. ダウンロード
        val url = "$cdnUrl/$relativePath"
        val context = MyApplication.getInstance()
        // The connection is kept only for the storage check on a good response; a null connection
        // is reported as DownloadFailed before any request is sent.
        val connection = DownloadHelper().openConnection(url) ?: run {
            val error = DaniMeError(
                ErrorCategory2.ErrorCausedByDevice, ErrorCategory.ConfigFileGetError, ErrorReason.DownloadFailed, R.string.dialog_message_error_download_failed
            )
            showErrorAlert(error, contentId)
            failure(error)
            return
        }

        // Checked before the client exists, because cancel() cannot stop a request that has not
        // been created yet.
        if (cancelled) {
            cancel()
            return
        }

        client = BookHttpClient(context)
        client?.also {
            it.setTimeout(timeoutMillis)
            it.setMethod(BookHttpClient.METHOD_GET)
            // The callback hands its work to the shared executor and blocks on get() until it
            // finishes, so response handling across all downloaders runs one task at a time.
            it.requestThread(url, null, null, { response ->
                executor.submit {
                    if (cancelled) {
                        cancel()
                        return@submit
                    }

                    if (response.isOK()) {
                        // Storage is checked against the connection before the body is read or
                        // written.
                        if (!DownloadHelper().hasEnoughStorage(connection)) {
                            val error = DaniMeError(
                                ErrorCategory2.ErrorCausedByDevice, ErrorCategory.BookDownloadError, ErrorReason.StorageFull, R.string.dialog_message_error_storage_full
                            )
                            showErrorAlert(error, contentId)
                            failure(error)
                            return@submit
                        }

                        val content = response.getBody()
                        if (content == null) {
                            val error = DaniMeError(
                                ErrorCategory2.ServerError, ErrorCategory.EncryptFileGetError, ErrorReason.EmptyData, R.string.dialog_message_error_empty_data
                            )
                            showErrorAlert(error, contentId)
                            failure(error)
                            return@submit
                        }

                        writeAndLicense(relativePath, contentId, content, success, cancel, failure)
                    } else if (response.isDisconnect()) {
                        Log.v("download failed. (network state changed)")
                        // Retry up to 10 times, 3-second interval.
                        if (retrying && retryCount == 10) {
                            retrying = false
                            Log.v("download retry failed.")
                            val error = DaniMeError(
                                ErrorCategory2.ErrorCausedByDevice, ErrorCategory.ConfigFileGetError, ErrorReason.DownloadFailed, R.string.dialog_message_error_download_failed
                            )
                            showErrorAlert(error, contentId)
                            failure(error)
                            return@submit
                        } else {
                            retrying = true
                            retryCount++

                            thread {
                                Thread.sleep(3000L)
                                executor.submit {
                                    if (cancelled) {
                                        cancel()
                                        return@submit
                                    }

                                    Log.v("download retry start. retryCount:$retryCount")
                                    download(contentId, relativePath, cdnUrl, success, cancel, failure)
                                }.get()
                            }
                        }
                    } else {
                        Log.v("download failed.")
                        // The category is derived from the HTTP status code, which also fills the
                        // reason slot of the error.
                        val category = ErrorCategory2.fromStatusCode(response.getStatusCode())
                        val error = DaniMeError(
                            category, ErrorCategory.ConfigFileGetError, response.getStatusCode(), R.string.dialog_message_error_failure_has_occurred
                        )
                        showErrorAlert(error, contentId)
                        failure(error)
                    }
                }.get()
            }, true)
        }
    }

    private fun licenseExisting(
        contentId: String,
        relativePath: String,
        success: (BookContentDownloader) -> Unit,
        failure: (DaniMeError) -> Unit
    ) {
        // A new instance is built so its contentPath comes from these arguments; that instance,
        // not this one, is passed to success.
        val downloader = BookContentDownloader(relativePath, contentId)
        downloader.fetchLicense({
            success(downloader)
        }, { error ->
            failure(error)
        })
    }

    private fun writeAndLicense(
        relativePath: String,
        contentId: String,
        content: ByteArray,
        success: (BookContentDownloader) -> Unit,
        cancel: () -> Unit,
        failure: (DaniMeError) -> Unit
    ) {
        // For the same reason, the write and licence steps run on a fresh instance whose
        // contentPath matches the given relativePath.
        val downloader = BookContentDownloader(relativePath, contentId)
        try {
            downloader.writeFile(content)
        } catch (e: Exception) {
            val error = DaniMeError(
                ErrorCategory2.AppInternalError, ErrorCategory.EncryptFileGetError, ErrorReason.FileWriteError, R.string.dialog_message_error_download_damage_data
            )
            showErrorAlert(error, contentId)
            failure(error)
            return
        }

        // Cancellation is read from this downloader, not the new one, so cancel() on the instance
        // that started download stops the licence step and the callbacks.
        if (cancelled) {
            cancel()
            return
        }

        downloader.fetchLicense({
            if (cancelled) {
                cancel()
            } else {
                success(downloader)
            }
        }, { error ->
            if (cancelled) {
                cancel()
            } else {
                failure(error)
            }
        })
    }

    private fun showErrorAlert(error: DaniMeError, contentId: String) {
        // Records the error code under ALERT_ERROR_BOOK, with the content id as extra info,
        // through FADispatcher.
        val builder = FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR_BOOK, error.errorCode)
        builder.setExtraInfo1(contentId)
        val alertLog = builder.build()

        FADispatcher.instance.logAlertError(alertLog)
    }

    private fun writeFile(data: ByteArray) {
        val file = PrerenderCache(contentId)
        // An existing file is left untouched and only logged, so writeAndLicense goes on to
        // license it. Only a failed write throws, which writeAndLicense turns into FileWriteError.
        if (file.hasFile(relativePath).not()) {
            if (file.writeBytes(data, relativePath)) {
                return
            } else {
                throw Exception()
            }
        } else {
            Log.w("""write cancel. file already exists. [contentId: $contentId)] [relativePath: $relativePath]""")
        }
    }

    private fun fetchLicense(success: () -> Unit, failure: (DaniMeError) -> Unit) {
        Log.v("getLicense path is $contentPath")
        // The DRM manager loads from contentPath, so the file must already be in the cache at that
        // path.
        DrmManager().loadContent(contentPath, success, failure)
    }

    /**
     * A missing or zero-length file is reported as EmptyData before decrypting. The DRM manager
     * itself works from contentPath and hands over the decrypted bytes after its licence check.
     */
    fun decrypt(success: (ByteArray) -> Unit, failure: (DaniMeError) -> Unit) {
        Log.v("decrypt contentPath is $contentPath")

        val content = PrerenderCache(contentId).readBytes(relativePath)
        if ((content == null) || (content.size == 0)) {
            val error = DaniMeError(
                ErrorCategory2.ServerError, ErrorCategory.EncryptFileGetError, ErrorReason.EmptyData, R.string.dialog_message_error_empty_data
            )
            showErrorAlert(error, contentId)
            failure(error)
        } else {
            DrmManager().openFile(contentPath, success, failure)
        }
    }

    fun cancel() {
        // The flag is set before the client is cancelled, so any task already queued on the
        // executor sees it and calls cancel.
        cancelled = true
        client?.cancel() ?: Log.v("client is not initialized.")
    }

    companion object {
        /**
         * One executor is shared by every instance, so response handling and retries across
         * downloaders never run at the same time.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }
}
