/*
 * Reads the url elements of an XML resource once, at construction, into a map from a numeric id to
 * a base address plus the element's text, kept in document order. Any exception is logged and
 * leaves whatever entries were read before it.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log

import org.xmlpull.v1.XmlPullParser

class PushRequestUrls {
    /**
     * key -> id of the `url` entry
     */
    val urls: MutableMap<Int, String> = LinkedHashMap()

    private val xmlResId: Int = R.xml.access_point_push_request

    init {
        try {
            loadUrls()
        } catch (e: Exception) {
            Log.e("Push Request URL generation failed: $e")
        }
    }

    private fun loadUrls() {
        val parser = MyApplication.getInstance().applicationContext.resources.getXml(xmlResId)

        try {
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.name == "url") {
                    // The android:id value loses its first character before Int parsing. A missing
                    // or non-numeric id throws and ends the load, and a repeated id overwrites the
                    // earlier URL.
                    val id = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id").substring(1).toInt()
                    val url = PUSH_REQUEST_BASE_URL + parser.nextText()
                    urls[id] = url
                }

                eventType = parser.next()
            }
        } finally {
            parser.close()
        }

    }

    companion object {
        private const val PUSH_REQUEST_BASE_URL = "https://api.example"
    }
}
