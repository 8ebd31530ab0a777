/*
 * Wraps PerformanceMonitor traces for download timing, each keyed by an Identifier built from the
 * content ID, so start, stop and cancel calls for the same ID refer to one trace.
 * recordDownloadTime starts the "anime_download_time" trace with network and size parameters, and
 * cancelDownload stops it. addDownload cancels any trace for that ID.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.network.Network

class DownloadAnalytics {

    /**
     * @param contentId コンテンツID
     */
    fun addDownload(contentId: String) {
        PerformanceMonitor.cancelTrace(Identifier(contentId))
    }

    /**
     * @param contentID コンテンツID
     * @param progress DL進捗
     * @param contentLength コンテンツサイズ
     */
    fun recordDownloadTime(contentID: String?, progress: Int?, contentLength: Long?) {
        // Each null argument is logged and ends the call, so no trace starts without all three
        // values.
        if (contentID == null) {
            Log.e("illegal argument contentID is null")
            return
        }
        if (progress == null) {
            Log.e("illegal argument progress is null")
            return
        }
        if (contentLength == null) {
            Log.e("illegal argument contentLength is null")
            return
        }

        // A trace starts only on the progress 0 report. Later reports for the same download leave
        // the running trace alone.
        if (progress == 0) {
            val network = Network.getInstance().getNetworkTypeString()
            val params = AnalyticsParams.FACTORY.fromContent(contentID, network!!, contentLength)
            PerformanceMonitor.startTrace("anime_download_time", false, params, Identifier(contentID))
        }
    }

    /**
     * @param contentId コンテンツID
     */
    fun cancelDownload(contentId: String) {
        PerformanceMonitor.stopTrace(Identifier(contentId))
    }

    companion object
}
