package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.analytics.AnalyticsTracker
import com.ixvano.android.danimeapp.http.BookHttpClient
import org.json.JSONException
import org.json.JSONObject

/**
 * The prerender configuration file of a book: its bytes, fetched from the book's CDN folder by
 * load or read back from the local copy, and their JSON. The file is not encrypted.
 */
class ConfigFile(val bytes: ByteArray) {

    private var client: BookHttpClient? = null

    @Volatile
    private var cancelled = false

    /** The bytes as a JSON object; null when they are not one. */
    val json: JSONObject?
        get() = try {
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (e: JSONException) {
            null
        }

    /**
     * Fetches [fileName] from [cdnUrl] on a worker thread. Exactly one callback runs: onSuccess with
     * a ConfigFile holding the fetched bytes, onCancel after cancel, or onError.
     */
    fun load(
        contentId: String,
        cdnUrl: String,
        fileName: String,
        onSuccess: (ConfigFile) -> Unit,
        onCancel: () -> Unit,
        onError: (DaniMeError) -> Unit
    ) {
        if (cdnUrl.isEmpty()) {
            fail(contentId, DaniMeError(ErrorCategory2.ServerError, ErrorCategory.ConfigFileGetError,
                ErrorReason.EmptyCdnUrl, R.string.dialog_message_error_empty_cdn_url), onError)
            return
        }
        val client = BookHttpClient(MyApplication.getInstance())
        this.client = client
        client.setTimeout(TIMEOUT_MILLIS)
        client.setMethod(BookHttpClient.METHOD_GET)
        client.requestThread("$cdnUrl/$fileName", null, null, { response ->
            val body: ByteArray? = response.body
            when {
                cancelled -> onCancel()
                response.isOK -> if (body != null && body.isNotEmpty()) {
                    onSuccess(ConfigFile(body))
                } else {
                    fail(contentId, DaniMeError(ErrorCategory2.ServerError, ErrorCategory.ConfigFileGetError,
                        ErrorReason.EmptyData, R.string.dialog_message_error_empty_data), onError)
                }
                response.isDisconnect ->
                    fail(contentId, DaniMeError(ErrorCategory2.ErrorCausedByDevice, ErrorCategory.ConfigFileGetError,
                        ErrorReason.NoSignal, R.string.dialog_message_error_no_signal), onError)
                else ->
                    fail(contentId, DaniMeError(ErrorCategory2.fromStatusCode(response.statusCode),
                        ErrorCategory.ConfigFileGetError, response.statusCode,
                        R.string.dialog_message_error_failure_has_occurred), onError)
            }
        }, true)
    }

    /** A load still running ends with onCancel. */
    fun cancel() {
        cancelled = true
        client?.cancel()
    }

    private fun fail(contentId: String, error: DaniMeError, onError: (DaniMeError) -> Unit) {
        AnalyticsTracker().trackError(error, contentId)
        onError(error)
    }

    private companion object {
        const val TIMEOUT_MILLIS = 30 * 1000
    }
}
