/*
 * Builds a map from resource id to full billing URL by walking the XML resource
 * access_point_billing once, at construction. The loop remembers the host set by the latest domain
 * tag and pairs each url tag's text path with a host: three ids use fixed hosts, all others the
 * remembered one. Any exception is logged by init, so urls keeps only entries added before the
 * failure.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class BillingUrlMap {
    val urls = mutableMapOf<Int, String>()
    private val xmlRes = R.xml.access_point_billing

    init {
        try {
            loadUrls()
        } catch (e: Exception) {
            Log.e("Billing URL generation failed: $e")
        }
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun loadUrls() {
        val res = MyApplication.getInstance().applicationContext.resources
        val parser = res.getXml(xmlRes)
        var eventType = parser.eventType
        try {
        var domain = ""
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // XMLのタグ名がdomainだったら取得する
            if (parser.name == "danime_store_domain") {
                domain = "video.service.example"
            } else if (parser.name == "danime_store_book_domain") {
                domain = "reader-api.video.service.example"
            }
            // XMLのタグ名がurlだったらpathを取得する
            if (parser.name == "url") {
                // The first character of the attribute value is dropped and the rest parsed as an
                // Int; a missing attribute or non-numeric rest throws and ends loading.
                val id: Int =
                    parser.getAttributeValue(NAMESPACE_ANDROID, "id").substring(1).toInt()
                val path = parser.nextText()
                val url = when (id) {
                    R.id.url_point_billing -> "https://reader-api.video.service.example" + path
                    R.id.url_receipt_verified -> "https://video.service.example" + path
                    R.id.url_purchase_restore -> "https://video.service.example" + path
                    else -> "https://$domain$path"
                }
                // A repeated id overwrites the earlier URL.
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
