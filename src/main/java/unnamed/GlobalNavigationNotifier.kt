/*
 * Holds a weak reference to one WebView and, on request, calls a JavaScript
 * notifyShowGlobalNavigation function in it with the account UUID. setWebView must run first.
 * Until then, or after the WebView is collected, requests are dropped with a verbose log.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.ixvano.android.danimeapp.log.Log
import java.lang.ref.WeakReference

object GlobalNavigationNotifier {

    private var webViewRef: WeakReference<WebView>? = null

    /**
     * アプリ側からWebViewへグローバルナビゲーション表示を通知する。
     * JS側: window.dAnimeStoreJk.notifyShowGlobalNavigation(uuid)
     */
    private fun notifyShowGlobalNavigation(webView: WebView, uuid: String?) {
        // JS文字列リテラル内に埋め込むため、バックスラッシュとシングルクォートをエスケープする
        val escapedUuid = uuid?.replace("\\", "\\\\")?.replace("'", "\\'")
        // The script calls the function only if the page's object exists and holds it as a
        // function, so a page without it ignores the call.
        val js =
            "javascript:(function (jk){" +
                "jk && typeof jk.notifyShowGlobalNavigation === 'function' &&" +
                "jk.notifyShowGlobalNavigation('$escapedUuid')" +
                "})(window.dAnimeStoreJk);"

        webView.loadUrl(js)
        Log.v("requestWebViewNotifyShowGlobalNavigation completed")
    }

    /**
     * 外部から呼ぶ入口（呼び出し元は引数を渡さない）。
     * - UUID取得はこのクラスで行う
     * - 通知先のWebView参照もこのクラスで保持する
     */
    fun requestShowGlobalNavigation() {
        val webView = webViewRef?.get() ?: run {
            Log.v("target webview is null")
            return
        }

        // The UUID is read on the calling thread, and only the WebView call is posted to the main
        // looper.
        val uuid = AccountUuidManager().getAccountUuid()

        // WebViewメソッドはUIスレッドで呼ぶのが安全
        Handler(Looper.getMainLooper()).post {
            notifyShowGlobalNavigation(webView, uuid)
        }
    }

    /**
     * 通知先のWebViewを弱参照で保持する。
     */
    fun setWebView(webView: WebView) {
        webViewRef = WeakReference(webView)
    }
}
