/*
 * Reads the WebView's default user agent once, extracts the Chrome version from it, and builds
 * userAgentSuffix from it. It also caches the version in preferences. If reading the user agent
 * throws, the cached version is used instead, but only for a major version of 80 or more, and an
 * "A" is appended. Every other failure path sets webViewFailed and sends a "U0" alert.
 */
package unnamed

import android.content.Context
import android.webkit.WebSettings
import com.ixvano.android.danimeapp.analytics.FADispatcher
import com.ixvano.android.danimeapp.log.Log

object WebViewUserAgent {
    /**
     * Both properties are only written inside this object. In the shown code, webViewFailed is
     * only ever set to true.
     */
    var webViewFailed: Boolean = false
        private set
    var userAgentSuffix: String = ""
        private set

    fun reportError() {
        FADispatcher.getInstance().logAlertError(
            FADispatcher.Companion.AlertErrorLogBuilder(AlertConstants.ALERT_ERROR, "U0").build())
    }

    fun detectWebViewVersion(context: Context) {
        val prefs = PreferenceStore()
        try {
            val userAgent = WebSettings.getDefaultUserAgent(context)
            if(userAgent.isNullOrEmpty()) {
                Log.e("get webViewUserAgent failed")
                webViewFailed = true
                reportError()
                return
            }

            Log.v("danimeStore WebView UserAgent : $userAgent")
            // Takes the text after "Chrome/" up to the next space. From "... Chrome/120.0.1 Mobile
            // ..." this gives "120.0.1". The list is empty only when "Chrome/" is absent, because
            // split on a string always yields at least one element.
            val webViewVersion = userAgent.split("Chrome/").getOrNull(1)?.split(" ") ?: emptyList()
            if (webViewVersion.isEmpty()) {
                Log.e("get ChromeVersion failed")
                webViewFailed = true
                reportError()
                return
            }
            userAgentSuffix = ";webview:Chrome/" + webViewVersion[0]
            // The version is stored so that a later run can still build a suffix when
            // getDefaultUserAgent throws.
            prefs.putString(PreferenceKey.WEBVIEW_VERSION, webViewVersion[0])
        } catch (e: java.lang.Exception) {
            Log.e("getDefaultUserAgent failed", e)
            val version = prefs.getString(PreferenceKey.WEBVIEW_VERSION)
            if (!version.isNullOrEmpty()) {
                // Only the part before the first dot is compared: a cached "85.0.1" gives 85 and
                // the suffix ";webview:Chrome/85.0.1A". A non-numeric part would throw from inside
                // this catch block.
                val versionNumber = version.split(".")[0].toInt()
                val userAgent = ";webview:Chrome/$version"
                if (versionNumber >= 80) {
                    userAgentSuffix = "${userAgent}A"
                } else {
                    webViewFailed = true
                    reportError()
                }
            } else {
                webViewFailed = true
                reportError()
            }
        }
    }
}
