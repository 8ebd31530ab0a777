/*
 * Fetches the volume list with a GET on a client this instance owns, then handles the reply on the
 * client's request thread. Each reply calls the cancel callback, calls successCallback, or yields
 * an error for errorCallback. cancel() may come before or during the request: it sets the flag
 * that the reply checks first and also cancels the client.
 */
package unnamed

import android.text.TextUtils
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.http.BookHttpClient
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx

/**
 * Fetches a book volume list (the "volumes" array, each entry read by ContentParser) from the
 * address in the holder, for the anime end-of-playback original-book banner. Entries the parser
 * rejects are skipped; a response without "volumes" is an error.
 */
class RequestApi(private val urlHolder: UrlHolder) {
    private val client = BookHttpClient(MyApplication.getInstance())

    /** Once set, a late response only runs the cancel callback. */
    private var cancelled = false

    fun cancel() {
        // The flag is set before the client is cancelled, so a reply that still arrives sees it
        // and only reports the cancel.
        cancelled = true
        client.cancel()
    }

    fun request(
        successCallback: (VolumeList) -> Unit,
        cancelCallback: () -> Unit,
        errorCallback: (error: DaniMeError) -> Unit,
    ) {
        val url = urlHolder.url
        client.addUuidToHeader()
        client.setTimeout(30000)
        client.setMethod(BookHttpClient.METHOD_GET)
        Log.i(url)
        client.requestThread(url, null, null, { response ->
            if (cancelled) {
                cancelCallback()
                return@requestThread
            }
            // Null means the list was already delivered; any other value is the single error to
            // report.
            val error: DaniMeError? = try {
                // Every unsuccessful status, whatever its code, is treated as a device-side
                // NoSignal error.
                if (!response.isSuccessStatusCode) {
                    DaniMeError(ErrorCategory2.ErrorCausedByDevice, ErrorCategory.BookVolumeDetailAPIRequestError,
                        ErrorReason.NoSignal, R.string.dialog_message_error_no_signal)
                } else if (TextUtils.isEmpty(response.bodyText)) {
                    // TextUtils.isEmpty is true for both a null and an "" body.
                    DaniMeError(ErrorCategory2.ServerError, ErrorCategory.BookVolumeDetailAPIRequestError,
                        ErrorReason.EmptyData, R.string.dialog_message_error_empty_data)
                } else {
                    val volumesJson = JSONObjectEx(response.bodyText).optJSONArray("volumes")
                    // optJSONArray is null when "volumes" is absent or is not an array. An empty
                    // array is not an error and yields an empty list.
                    if (volumesJson == null) {
                        DaniMeError(ErrorCategory2.ServerError, ErrorCategory.BookVolumeDetailAPIRequestError,
                            ErrorReason.EmptyJsonParameter, R.string.dialog_message_error_empty_json_parameter)
                    } else {
                        // Entries for which parseContent returns null are dropped: three entries
                        // with one rejected give a list of two. An entry that is not an object
                        // throws, and the whole reply becomes InvalidJson.
                        val volumes = (0 until volumesJson.length()).mapNotNull {
                            ContentParser(volumesJson.getJSONObject(it)).parseContent()
                        }
                        // This call runs inside the try, so an exception it throws is also turned
                        // into the InvalidJson error.
                        successCallback(VolumeList(volumes))
                        null
                    }
                }
            } catch (e: Exception) {
                DaniMeError(ErrorCategory2.ServerError, ErrorCategory.BookVolumeDetailAPIRequestError,
                    ErrorReason.InvalidJson, R.string.dialog_message_error_invalid_json)
            }
            // Called outside the try, so an exception here is not caught and reported again.
            error?.let { errorCallback(it) }
        })
    }
}
