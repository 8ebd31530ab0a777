package unnamed

import android.webkit.JavascriptInterface

/** The object a web page reaches through addJavascriptInterface; hands the page's value on. */
class JsBridge(private val consumer: StringConsumer) {

    @JavascriptInterface
    fun transition(json: String?) {
        consumer.accept(json)
    }
}
