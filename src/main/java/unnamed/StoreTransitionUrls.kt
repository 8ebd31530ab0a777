/*
 * Builds a map from view resource ids to store URLs by parsing an XML resource at construction.
 * Any parse failure is logged and keeps whatever entries were read before it.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log

import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class StoreTransitionUrls {
    private val urlMap: MutableMap<Int, String> = mutableMapOf()
    private val xmlResId: Int = R.xml.access_point_store_transition

    init {
        try {
            loadUrls()
        } catch (e: Exception) {
            Log.e("Store Transition URL generation failed: $e")
        }
    }

    /**
     * Returns the backing mutable map itself, typed as read-only.
     */
    fun getUrlMap(): Map<Int, String> = urlMap

    @Throws(IOException::class, XmlPullParserException::class)
    fun loadUrls() {
        val ctx = MyApplication.getInstance().applicationContext
        val res = ctx.resources
        val parser = res.getXml(xmlResId)
        try {
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.name == "url") {
                val idAttr = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id")
                // The id attribute carries one leading character before the number, so "@123"
                // becomes key 123. A missing attribute or a non-numeric remainder throws and stops
                // loading.
                val resourceId = idAttr.substring(1).toInt()
                // nextText leaves the parser on the closing tag, which the following next() moves
                // past.
                val path = parser.nextText()
                urlMap[resourceId] = if (resourceId == R.id.url_comic) {
                    BASE_URL + path
                } else {
                    BASE_URL + path
                }
            }
            eventType = parser.next()
        }
        } finally {
            parser.close()
        }
    }

    companion object {
        private const val BASE_URL = "https://store.example"
    }
}
