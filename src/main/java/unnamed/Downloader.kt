/*
 * Downloads a file over HTTP into a temporary book file and reports progress, completion,
 * cancellation and errors to a listener held by weak reference. startDownload runs an OCSP
 * certificate check and opens the connection on the caller's thread, then starts a new thread that
 * connects and calls transferData. transferData streams 4 KB chunks into the temp file, resuming
 * after bytes already saved. Failures go through handleError, which maps exception types to
 * DaniMeError values or, for network errors, sets up a retry that calls startDownload again after
 * 3 s. cancel and the download thread share the connection and the flags, and a single-thread
 * executor orders disconnecting and clearing.
 */
package unnamed

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.book.download.FullStorageException
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.http.OcspCertificateVerifier
import com.ixvano.android.danimeapp.http.URLWrapper
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.IOUtils
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.SSLException

class Downloader {

    /**
     * Weak, so this object does not keep the listener alive; once the listener is collected, every
     * notify call does nothing.
     */
    private var listenerRef: WeakReference<FileDownloadListener?>? = null
    /**
     * Set by startDownload, cleared on the executor, disconnected by cancel and read by the
     * download thread.
     */
    private var connection: HttpURLConnection? = null
    /**
     * Set by cancel and cleared only by notifyCancelled, so the same Downloader can start again
     * after a reported cancellation.
     */
    private var canceled = false
    /**
     * Set by handleError on a network failure and read after the catch to decide whether to retry;
     * notifyError clears it.
     */
    private var retryPending = false
    private var retryCount = 0
    /**
     * Decides whether a failed attempt deletes the temp file. A network failure sets it to false
     * to keep the bytes for a resume, and only a cancellation sets it back to true.
     */
    private var discardPartial = true
    /**
     * A single thread, so a disconnect queued by cancel runs before a later clear queued by
     * startDownload, and the two never overlap.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    companion object {

        // Any exception from disconnect is ignored, so a cancel does not throw.
        private fun disconnectConnection(downloader: Downloader) {
            Log.v("cancel download. disconnect connection. Downloader:$Companion")
            try {
                downloader.connection?.disconnect()
            } catch (e: Exception) {
                //NOP
            }
        }

        private fun clearConnection(downloader: Downloader) {
            downloader.connection = null
        }
    }

    /**
     * Float division keeps the fraction: 1536 of 4096 gives 0.375 × 100 = 37.5, truncated to 37. A
     * total of 0 gives Infinity or NaN, which toInt turns into Int.MAX_VALUE or 0.
     */
    fun calculatePercent(current: Int, total: Int): Int {
        return (current.toFloat() / total.toFloat() * 100.0f).toInt()
    }

    /**
     * Returns without waiting. The download thread sees the flag at its next check, and the
     * disconnect can make a read blocked on the connection fail, which the catch in startDownload
     * then reports as a cancellation.
     */
    fun cancel() {
        this.canceled = true
        executor.submit(Runnable {
            disconnectConnection(this)
        })
    }

    /**
     * Clears the flag before telling the listener, so the next startDownload is not treated as
     * cancelled.
     */
    fun notifyCancelled() {
        this.canceled = false
        listenerRef?.get()?.onCancelled()
    }

    fun startDownload(
        contentId: String,
        downloadURL: String,
        listener: FileDownloadListener
    ) {
        listenerRef = WeakReference(listener)

        // On failure, the certificate result is reported as a plain download failure before any
        // connection is opened, and no thread starts.
        val ocsp = OcspCertificateVerifier()
        val result = ocsp.isSslError(URLWrapper(downloadURL))
        if (result) {
            Log.e("ssl error. status=" + ocsp.mOcspCode + ", url=[" + downloadURL + "]")
            val error = DaniMeError(ErrorCategory2.ServerError, ErrorCategory.BookDownloadError, ErrorReason.DownloadFailed, R.string.dialog_message_error_download_failed)
            AnalyticsTracker().trackError(error, contentId)
            this.notifyError(error)
            return
        }
        // Blocks on get(), so any disconnect queued by an earlier cancel has run before the
        // reference is dropped and replaced.
        executor.submit(Runnable {
            clearConnection(this)
        }).get()

        val downloadHelper = DownloadHelper()
        this.connection = downloadHelper.openConnection(downloadURL)
        // A connection that could not be opened is reported at once on the caller's thread; no
        // thread starts and no retry follows.
        if (this.connection == null) {
            Log.v("connection is NULL")
            val error = DaniMeError(ErrorCategory2.ServerError, ErrorCategory.BookDownloadError, ErrorReason.DownloadFailed, R.string.dialog_message_error_download_failed)
            AnalyticsTracker().trackError(error, contentId)
            this.notifyError(error)
            return
        }

        Thread {
            val tempBookFile = TempBookFile(contentId)
            try {
                // A cancel that arrived while the connection was being opened ends here, through
                // onCancelled, without connecting.
                if (this.canceled) {
                    Log.v("download is canceled.")
                    this.notifyCancelled()
                    return@Thread
                }

                Log.v("http request: connect HttpURLConnection. Downloader:$Companion")
                this.connection?.connect()
                this.transferData(tempBookFile)
                // Returning from the try skips the retry block below, so only an attempt that
                // threw can lead to a retry.
                return@Thread
            } catch (exception: Exception) {
                Log.v("error $exception")

                // notifyError sees the flag and calls notifyCancelled, so the listener gets
                // onCancelled rather than onError, and the partial file is deleted below.
                if (this.canceled) {
                    Log.v("download is canceled.")
                    retryPending = false
                    discardPartial = true
                    this.notifyError(
                        DaniMeError(
                            ErrorCategory2.ServerError,
                            ErrorCategory.BookDownloadError,
                            ErrorReason.DownloadFailed,
                            R.string.dialog_message_error_download_failed
                        )
                    )
                } else {
                    handleError(exception, contentId)
                }

                // After a network failure this stays false, so the bytes already written are kept
                // for the next attempt to skip.
                if (discardPartial) {
                    tempBookFile.deleteTempFile()
                }

                Log.v("cancel download. disconnect connection. Downloader:$Companion")
                try {
                    this.connection?.disconnect()
                } catch (e: Exception) {
                    //NOP
                }
            }
            // Network errors are retried after a short wait
            if (retryPending && !canceled) {
                Thread.sleep(3000L)
                ++retryCount

                // Checked again after the wait, because cancel may have been called during the 3
                // s.
                if (canceled) {
                    Log.v("download retry cancel. download is canceled.")
                    tempBookFile.deleteTempFile()
                    notifyError(
                        DaniMeError(
                            ErrorCategory2.ServerError,
                            ErrorCategory.BookDownloadError,
                            ErrorReason.DownloadFailed,
                            R.string.dialog_message_error_download_failed
                        )
                    )
                    return@Thread
                }

                Log.v("download retry start. retryCount:$retryCount")
                // Runs on this download thread, repeats the certificate check, opens a new
                // connection and starts a new thread; this thread then ends.
                startDownload(contentId, downloadURL, listener)
            }
        }.start()
    }

    fun handleError(exception: Exception, contentId: String) {
        exception.printStackTrace()
        // All four network exceptions are IOException subclasses, so this branch must stay above
        // the IOException one, or network failures would never be retried.
        when (exception) {
            is SSLException, is SocketException, is UnknownHostException, is SocketTimeoutException -> {
                // retryCount rises before each retry. The first network failure sets retryPending,
                // and a failure after the tenth retry gives up, and resets the count for the next
                // download: 11 attempts and 30 s of waits in all.
                if (retryPending && retryCount >= 10) {
                    Log.v("download retry failed.")
                    retryPending = false
                    retryCount = 0
                    val error = DaniMeError(
                        ErrorCategory2.ErrorCausedByDevice,
                        ErrorCategory.BookDownloadError,
                        ErrorReason.NoSignal,
                        R.string.dialog_message_error_no_signal
                    )
                    AnalyticsTracker().trackError(error, contentId)
                    notifyError(error)
                } else {
                    // Nothing is reported here; the listener hears nothing until a later attempt
                    // succeeds, fails another way or the retries run out.
                    retryPending = true
                    discardPartial = false
                }
            }
            is IOException -> {
                val error = DaniMeError(
                    ErrorCategory2.AppInternalError,
                    ErrorCategory.BookDownloadError,
                    ErrorReason.FileWriteError,
                    R.string.dialog_message_error_download_damage_data
                )
                AnalyticsTracker().trackError(error, contentId)
                notifyError(error)
            }
            is FullStorageException -> {
                val error = DaniMeError(
                    ErrorCategory2.ErrorCausedByDevice,
                    ErrorCategory.BookDownloadError,
                    ErrorReason.StorageFull,
                    R.string.dialog_message_error_storage_full
                )
                AnalyticsTracker().trackError(error, contentId)
                notifyError(error)
            }
            else -> {
                val error = DaniMeError(
                    ErrorCategory2.ServerError,
                    ErrorCategory.BookDownloadError,
                    ErrorReason.DownloadFailed,
                    R.string.dialog_message_error_download_failed
                )
                AnalyticsTracker().trackError(error, contentId)
                notifyError(error)
            }
        }
    }

    fun notifyError(error: DaniMeError) {
        // A reported error ends the download, so a retry set up by an earlier network failure
        // does not follow it.
        retryPending = false
        // A cancellation takes precedence, so the listener gets onCancelled instead of this error.
        if (this.canceled) {
            this.notifyCancelled()
            return
        }
        listenerRef?.get()?.onError(error)
    }

    fun notifyFinished(originLocation: String) {
        Log.v("download finish. Downloader:$Companion")
        listenerRef?.get()?.onLocationReceived(originLocation)
    }

    fun notifyProgress(current: Int, total: Int) {
        // Clamps overshoot: 5000 of 4096 is reported as 4096 of 4096.
        if (current <= total) {
            listenerRef?.get()?.onProgress(current, total)
        } else {
            listenerRef?.get()?.onProgress(total, total)
        }
    }

    @Throws(Exception::class)
    fun transferData(tempBookFile: TempBookFile) {
        // The plain Exception falls through to handleError's last branch as DownloadFailed.
        val connection = this.connection ?: throw Exception()

        val contentLength = DownloadHelper().getContentLength(connection)
        val tempPath = tempBookFile.getTempPath()
        val skipLength = tempBookFile.getTempFileLength()
        var downloaded: Int
        var percent: Int
        if (skipLength > 0L) {
            Log.v("read skip length:$skipLength")
            // Resumes by discarding from the stream the bytes already in the temp file, because
            // the loop below appends to that file.
            // skip may discard fewer bytes than asked, so it repeats until all are gone. A 0 is
            // checked with a one-byte read, which gives -1 at the end of the stream.
            val inputStream = connection.inputStream
            var skipped = 0L
            while (skipped < skipLength) {
                val count = inputStream.skip(skipLength - skipped)
                if (count > 0L) skipped += count else if (inputStream.read() != -1) skipped++ else break
            }

            // Progress starts from the bytes already saved: 2,000,000 of 5,000,000 reports 40% at
            // once.
            downloaded = skipLength.toInt()
            notifyProgress(downloaded, contentLength)
            percent = calculatePercent(downloaded, contentLength)
        } else {
            downloaded = 0
            percent = 0
        }

        while (true) {
            val buffer = ByteArray(4096)
            // Only a 200 response is accepted; any other code throws and is reported as
            // DownloadFailed.
            if (this.connection?.responseCode != HttpURLConnection.HTTP_OK) {
                throw Exception()
            } else {
                val downloadHelper = DownloadHelper()
                // Storage is checked before every 4096-byte chunk, so a full disk stops the
                // transfer mid-stream as StorageFull.
                if (!downloadHelper.hasEnoughStorage(this.connection)) {
                    throw FullStorageException()
                }

                val inputStream = this.connection?.inputStream ?: throw Exception()
                val read = inputStream.read(buffer)
                if (read == -1) {
                    // Reports 1 of 1 so the listener sees completion even if the last percent step
                    // was skipped or the length was unknown.
                    notifyProgress(1, 1)
                    notifyFinished(tempPath)
                    return
                }
                downloaded += read
                val newPercent = calculatePercent(downloaded, contentLength)
                // Reports only when the whole percent changes: with 1,000,000 bytes, 4096 and 8192
                // stay at 0%, and 12,288 gives 1%.
                if (percent != newPercent) {
                    notifyProgress(downloaded, contentLength)
                    percent = newPercent
                }

                // Opened in append mode and closed for each chunk, so the file on disk always
                // holds every chunk written so far, ready for a resume.
                val fileOutputStream = FileOutputStream(tempPath, true)
                try {
                    fileOutputStream.write(buffer, 0, read)
                } catch (e: IOException) {
                    // Rethrown as IOException, which handleError maps to FileWriteError.
                    throw IOException()
                } finally {
                    IOUtils.closeQuietly(fileOutputStream)
                }
            }
        }
    }
}
