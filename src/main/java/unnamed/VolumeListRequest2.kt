package unnamed

import com.ixvano.android.danimeapp.http.BookHttpClient

/** Query of one library page: at most [limit] volumes from [offset]. */
class VolumeListRequest2(val offset: Int, val limit: Int = LIMIT) {

    fun toQueryString(): String = BookHttpClient.Request().also {
        it.addParam("offset", offset)
        it.addParam("limit", limit)
    }.toString()

    companion object {
        const val LIMIT: Int = 1000
    }
}
