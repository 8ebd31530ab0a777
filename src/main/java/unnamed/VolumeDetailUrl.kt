/*
 * Holds a volume detail URL, which is either given directly or built from a configured base
 * address and a request carrying the volume id.
 */
package unnamed

import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.http.BookHttpClient

class VolumeDetailUrl() {

    var url: String = ""
        private set

    constructor(urlString: String) : this() {
        url = urlString
    }

    fun loadVolumeDetailUrl(contentId: String): Boolean {
        val request = BookHttpClient.Request()
        request.addParam("volume_id", contentId)
        val url = AccessPoint.getUrl(R.id.url_volume_detail)
        // A missing or blank base address leaves url unchanged and returns false. Otherwise the
        // request's string form is appended after a question mark.
        if (url != null && !url.isBlank()) {
            this.url = "$url?${request}"
            return true
        }
        return false
    }

    companion object Factory
}
