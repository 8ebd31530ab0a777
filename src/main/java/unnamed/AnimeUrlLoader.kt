/*
 * Parses the bundled XML resource access_point_anime into a map from integer id to absolute URL
 * once, when an instance is created. Each "url" element supplies its id from the android:id
 * attribute and its path from its text, which is appended to a fixed host prefix. A failure during
 * construction is only logged, so urls keeps whatever entries were read before it.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log

import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * URLリソースをロードする
 */
class AnimeUrlLoader {
    val urls: MutableMap<Int, String> = mutableMapOf()
    private val xmlResId: Int = R.xml.access_point_anime

    init {
        try {
            loadUrls()
        } catch (e: Exception) {
            Log.e("Anime URL generation failed: $e")
        }
    }

    /**
     * アニメURLをロード
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun loadUrls() {
        val resources = MyApplication.getInstance().applicationContext.resources
        val parser = resources.getXml(xmlResId)
        var eventType = parser.eventType
        try {

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // nextText leaves the parser on the matching END_TAG, and the following next() moves
            // past it, so a closing url tag never reaches this check.
            if (parser.name == "url") {
                val idString: String = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id")
                // Drops the first character before toInt, so an attribute value such as "@123"
                // yields 123; a non-numeric remainder throws NumberFormatException.
                val id = idString.substring(1).toInt()
                val url = "https://animestore.example" + parser.nextText()
                urls[id] = url
            }
            eventType = parser.next()
        }
        } finally {
            // Closes the parser even when parsing throws partway through.
            parser.close()
        }
    }

    companion object
}
