package unnamed

import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.network.Network

/**
 * Checks, when the download queue is set up again, that it can run: without a network the queued
 * downloads cannot go on, and [restore] hands the no-signal error to the queue.
 */
class DownloadStateRestorer {
    fun restore(onError: (ApiError) -> Unit) {
        if (!Network.getInstance().isNetworkOk()) {
            onError(ApiError(ErrorOrigin.ErrorCausedByDevice, ErrorCategory.BookDownloadError,
                ErrorReason.NoSignal, R.string.dialog_message_error_no_signal))
        }
    }
}
