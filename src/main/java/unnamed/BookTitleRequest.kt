/*
 * Builds a request string that carries the given title IDs as one comma-separated title_ids
 * parameter.
 */
package unnamed

import com.ixvano.android.danimeapp.http.BookHttpClient

class BookTitleRequest(private val titleIds: List<String>) {

    var joinedTitleIds: String = ""
        private set

    /**
     * joinedTitleIds stays empty until this runs; for example, IDs a and b give a,b.
     */
    fun buildRequest(): String{
        val req = BookHttpClient.Request()
        // 取得したtitleIdsをカンマ区切りに変換
        joinedTitleIds = titleIds.joinToString(",")
        req.addParam("title_ids", joinedTitleIds)
        return req.toString()
    }

    companion object
}
