package unnamed

import android.webkit.WebView
import java.lang.ref.WeakReference

/**
 * Tells the store page how a coin purchase it asked for (JS purchaseCoin) ended, through the
 * bridge object window.dAnimeStoreJk, as the other app-to-page calls do. StoreActivity sets the
 * WebView; it is held weakly.
 */
object PurchaseResultSender {
    private var webViewRef: WeakReference<WebView>? = null

    fun setWebView(webView: WebView?) {
        webViewRef = webView?.let { WeakReference(it) }
    }

    fun send(result: PurchaseResult) {
        val webView = webViewRef?.get() ?: return
        MainThreadRunner.post {
            webView.loadUrl(
                "javascript:(function (jk){jk && typeof jk.purchaseCoinResult === 'function' && " +
                    "jk.purchaseCoinResult('" + result.value + "')})(window.dAnimeStoreJk);"
            )
        }
    }
}
