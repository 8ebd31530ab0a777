/*
 * Builds a request string that lists content ids and their update times as two parallel
 * comma-separated parameters, in list order.
 */
package unnamed

import com.ixvano.android.danimeapp.http.BookHttpClient

class VolumeRequestBuilder(requestDataArray: List<ContentUpdate>) {

    companion object {
    }

    val requests: List<ContentUpdate> = requestDataArray
    /**
     * Holds the joined ids from the most recent buildRequest call. It is empty before any call.
     */
    var volumeIds: String = ""

    fun buildRequest(): String {
        val contentIds: ArrayList<String> = arrayListOf<String>()
        val timeStamps: ArrayList<String> = arrayListOf<String>()

        requests.forEach { request ->
            contentIds.add(request.contentId)
            timeStamps.add(request.updateAt.toSecondsString())
        }

        return BookHttpClient.Request().also { req ->
            volumeIds = contentIds.joinToString(",")
            req.addParam("volume_ids", volumeIds)
            req.addParam("action_unixtimes", timeStamps.joinToString(","))
        }.toString()
    }
}
