/*
 * Builds request parameters that report content IDs and their update times in seconds, each as a
 * comma-separated list in matching order.
 */
package unnamed

import com.ixvano.android.danimeapp.http.BookHttpClient

class ReadingHistoryRequest2(
        private val requestDataArray: List<ContentUpdateInfo>,
) {
    companion object {
    }

    var volumeIds = ""
        private set;

    internal fun buildRequest(): String {
        val contentIds = mutableListOf<String>()
        val unixTimes = mutableListOf<String>()

        for (item in requestDataArray) {
            contentIds.add(item.contentId)
            unixTimes.add(item.updateAt.toSecondsString())
        }

        val request = BookHttpClient.Request()

        // This value is kept for callers after building: items "a" and "b" give "a,b", and an
        // empty list gives an empty string.
        volumeIds = contentIds.joinToString(",")
        request.addParam("volume_ids", volumeIds)
        request.addParam("action_unixtimes", unixTimes.joinToString(","))

        return request.toString()
    }
}
