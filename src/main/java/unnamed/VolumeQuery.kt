/*
 * Turns a content ID into a BookHttpClient request string carrying it as "volume_id".
 */
package unnamed

import com.ixvano.android.danimeapp.http.BookHttpClient

class VolumeQuery (val contentId : String) {

    companion object

    fun buildQuery () : String {
        return BookHttpClient.Request().apply {
            addParam("volume_id", contentId)
        }.toString()
    }
}
