/*
 * Packs a list of reading-progress records into one request string with four comma-joined
 * parameters. It also stores the joined volume ids in volumeIds.
 */
package unnamed

import com.ixvano.android.danimeapp.http.BookHttpClient

class ReadingHistoryRequest(val requestDataArray:List<ProgressRecord>) {
    /**
     * Empty until buildRequest runs, and overwritten on each call.
     */
    var volumeIds:String = ""

    // Joins the fields of every record into comma-separated request parameters
    fun buildRequest(): String {
        val volumeIds:ArrayList<String> = ArrayList()
        val positionCfis:ArrayList<String> = ArrayList()
        val progresses:ArrayList<String> = ArrayList()
        val actionTimes:ArrayList<String> = ArrayList()

        // The four lists are filled in one pass, so position i in every parameter belongs to the
        // same record. For example, records v1 and v2 give volume_ids v1,v2. An empty list yields
        // four empty strings.
        requestDataArray.forEach {
            volumeIds.add(it.volumeId)
            positionCfis.add(it.position)
            progresses.add(it.progress.limit.toString())
            actionTimes.add(it.actionUnixtime.toSecondsString())
        }

        val request = BookHttpClient.Request()
        this.volumeIds = volumeIds.joinToString(",")
        val positionCfi = positionCfis.joinToString(",")
        val progress = progresses.joinToString(",")
        val actionTime = actionTimes.joinToString(",")

        request.addParam("volume_ids", this.volumeIds)
        request.addParam("positions", positionCfi)
        request.addParam("progresses", progress)
        request.addParam("action_unixtimes", actionTime)

        return request.toString()
    }


    companion object {

    }
}
