/*
 * Builds a map from URL ids to full SDK authentication URLs by reading an XML resource once, at
 * construction. loadUrls walks the parser events and remembers the domain picked by the last
 * section element it saw. For each url element, it stores the domain plus the element's text under
 * that element's id. Any failure is logged in init instead of being thrown, so urls can end up
 * empty or only partly filled.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.log.Log

import org.xmlpull.v1.XmlPullParser

/**
 * SDK認証URL.
 */
class SdkAuthUrls {
    val domainList: String
        get() = "login.portal.carrier.example,config.portal.carrier.example,account.portal.carrier.example,launch.hub.portal.carrier.example,portal.carrier.example,plan.example,rewards.example,wellness.carrier.example,account-home.example,home.carrier.example,rewards.carrier.example"

    val urls: MutableMap<Int, String> = mutableMapOf()
    val xmlResId: Int = R.xml.access_point_sdk_authentication

    companion object {
        private const val prodSdkAuthenticationDomain: String = "config.portal.carrier.example"
        private const val testSdkAuthenticationDomain: String = "staging.auth.carrier.example"

        /** -Ddanimeapp.signin.server=https://127.0.0.1:PORT puts a sign-in server of this machine in place of the SDK hosts. */
        const val SERVER_PROPERTY: String = "danimeapp.signin.server"
    }

    init {
        try {
            loadUrls()
        } catch (e: Exception) {
            Log.e("SDK Authentication URL generation failed: " + e.toString())
        }
    }

    private fun loadUrls() {
        // XMLファイルから URL を取得
        val parser = MyApplication.getInstance().applicationContext.resources.getXml(xmlResId)
        try {

        var domain = ""
        val server = System.getProperty(SERVER_PROPERTY, "")
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            val name: String? = parser.name
            // The section element's name, on either its start tag or its end tag, sets the domain
            // for every url element that follows until another section element appears.
            if (name == "sdk_authentication_redirect_domain") {
                domain = testSdkAuthenticationDomain
            } else if (name == "sdk_authentication_domain") {
                domain = prodSdkAuthenticationDomain
            }
            if (parser.name == "url") {
                // The first character of the android:id value is dropped and the rest is parsed as
                // an Int key; a null or non-numeric value throws, which stops the whole load.
                val key = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id")
                // nextText leaves the parser on the url end tag, so the next() call below moves
                // past it.
                val path = parser.nextText()
                urls[key.substring(1).toInt()] = (if (server.isEmpty()) "https://$domain" else server) + path
            }
            eventType = parser.next()
        }
        } finally {
            // The resource parser is closed even when parsing throws.
            parser.close()
        }
    }

}
