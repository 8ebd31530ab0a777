package unnamed

import com.ixvano.android.danimeapp.book.download.BookDownloadManager
import com.ixvano.android.danimeapp.log.Log

/** Deletes a series' downloaded volumes (and cancels its running downloads) for the settings dialog. */
class SeriesRepository {
    /** Marks the start of a deletion run for [titleId] in the log. */
    fun reset(titleId: String) {
        Log.v("SeriesRepository reset titleId:$titleId")
    }

    /** Reports progress to [delegate] and hides its overlay once every volume is done. */
    fun deleteSeries(titleId: String, delegate: DownloadDelegate) {
        BookDownloadManager.instance.requestTitleDownload(titleId, { finished, total ->
            delegate.onProgressChanged(finished, total)
        }) {
            delegate.onHideOverlay()
        }
    }
}
