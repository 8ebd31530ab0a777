/*
 * Builds a map from resource id to URL by walking the XML resource access_point_global_navigation
 * at construction, joining each url tag's text path to one fixed host. Failures are logged by
 * init, so urls keeps only entries added before the error.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class GlobalNavigationUrlMap {
    val urls = mutableMapOf<Int, String>()
    private val xmlRes = R.xml.access_point_global_navigation

    init {
        try {
            loadUrls()
        } catch (e: Exception) {
            Log.e("Global Navigation URL generation failed: $e")
        }
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun loadUrls() {
        val res = MyApplication.getInstance().applicationContext.resources
        val parser = res.getXml(xmlRes)
        var eventType = parser.eventType
        try {

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // XMLのタグ名がurlだったらpathを取得する
            if (parser.name == "url") {
                // The id attribute loses its first character and the rest must parse as an Int, or
                // loading stops.
                val id: Int =
                    parser.getAttributeValue(NAMESPACE_ANDROID, "id").substring(1).toInt()
                val path = parser.nextText()
                val url = "https://video.service.example" + path
                // A repeated id keeps the last path seen.
                urls[id] = url
            }
            eventType = parser.next()
        }
        } finally {
            parser.close()
        }
    }

    companion object {
        private const val NAMESPACE_ANDROID = "http://schemas.android.com/apk/res/android"
    }
}
