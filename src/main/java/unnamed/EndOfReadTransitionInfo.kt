/*
 * Turns a URL-encoded JSON string into a BookRecommendation that carries either a content ID or a
 * page URL. parse decodes the string as UTF-8, reads it with JSONObjectEx, and prefers a non-empty
 * string contentId over a non-empty string pageUrl. Any other content, including JSON that fails
 * to parse, gives null.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.JSONObjectEx
import java.net.URLDecoder
import org.json.JSONObject

class EndOfReadTransitionInfo(val encodedJson: String) {

    fun parse(): BookRecommendation? {
        val json = URLDecoder.decode(encodedJson, "UTF-8")
        Log.v("EndOfReadTransitionInfo decoded json=${json}")

        try {
            val info: JSONObject = JSONObjectEx(json)

            if (info.has("contentId")) {
                val contentId = info.get("contentId")
                if (contentId is String && contentId.isNotEmpty()) {
                    return BookRecommendation(null, contentId)
                }
            }

            if (info.has("pageUrl")) {
                val pageUrl = info.get("pageUrl")
                if (pageUrl is String && pageUrl.isNotEmpty()) {
                    return BookRecommendation(pageUrl, null)
                }
            }
        } catch (e: Exception) {
            return null
        }
        return null
    }

    companion object
}
