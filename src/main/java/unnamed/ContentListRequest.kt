/*
 * Builds the query for one page of a title's content list: the title ID, the caller's offset and a
 * fixed limit of 1000 are added to a BookHttpClient.Request, whose toString gives the result.
 */
package unnamed

import com.ixvano.android.danimeapp.http.BookHttpClient

class ContentListRequest(val titleId: String, val offset: Int) {

    fun buildQuery(): String {

        val client = BookHttpClient.Request()

        client.addParam(PARAM_TITLE_ID_KEY, titleId)
        client.addParam(PARAM_OFFSET_KEY, offset)
        client.addParam(PARAM_LIMIT_KEY, PARAM_LIMIT_VALUE)

        return client.toString()
    }

    companion object {
        private const val PARAM_TITLE_ID_KEY: String = "title_id"
        private const val PARAM_OFFSET_KEY: String = "offset"
        private const val PARAM_LIMIT_KEY: String = "limit"

        private const val PARAM_LIMIT_VALUE: Int = 1000
    }
}
