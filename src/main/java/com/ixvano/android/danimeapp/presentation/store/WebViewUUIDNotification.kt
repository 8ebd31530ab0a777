/*
 * Pushes the account UUID into a store WebView's page by running a JavaScript call in it.
 * setWebView must be called first to register the target, which is held weakly; without it, both
 * notify methods only log. notifyUUIDFirstBoot sends only when no UUID is stored yet, while
 * notifyUUIDWithRecreate refreshes the UUID and then sends.
 */
package com.ixvano.android.danimeapp.presentation.store

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import com.ixvano.android.danimeapp.log.Log

import java.lang.ref.WeakReference

import unnamed.AccountUuidManager

object WebViewUUIDNotification {

    private var mRequestWebView: WeakReference<WebView>? = null

    /**
     * Wraps the call in type checks so it runs only if the page defines dAnimeStoreJk with a
     * notifyUuid function; for uuid abc, the body is dAnimeStoreJk.notifyUuid('abc') inside three
     * nested ifs.
     */
    private fun getJsStringForNotifyUUID(uuid: String): String {
        var ret = ""
        ret += "dAnimeStoreJk.notifyUuid('$uuid')"
        ret =
            "if (typeof dAnimeStoreJk !== 'undefined') {" +
                "if (typeof dAnimeStoreJk !== null) {" +
                "if (typeof dAnimeStoreJk.notifyUuid === 'function') { " +
                ret +
                " }}}"
        return ret
    }

    private fun notifyUUID() {
        val target = mRequestWebView?.get()
        if (target == null) {
            Log.v("notifyUUID target webview is null")
            return
        }
        val accountUuid = AccountUuidManager().getAccountUuid()
        val jsStringForNotifyUUID = getJsStringForNotifyUUID(accountUuid)
        // loadUrl is posted to the main looper because WebView methods must run on the UI thread,
        // so the notify methods can be called from any thread.
        Handler(Looper.getMainLooper()).post {
            target.loadUrl("javascript:$jsStringForNotifyUUID")
            Log.v("notifyUUID completed")
        }
    }

    fun notifyUUIDFirstBoot() {
        if(!AccountUuidManager().hasAccountUuid()) {
            Log.v("notifyUUIDFirstBoot")
            notifyUUID()
        }
    }

    fun notifyUUIDWithRecreate() {
        Log.v("notifyUUIDWithRecreate")
        val accountUuidRepository = AccountUuidManager()
        accountUuidRepository.refreshAccountUuid()
        notifyUUID()
    }

    fun setWebView(webView: WebView) {
        mRequestWebView = WeakReference(webView)
        Log.v("notifyUUID target webview set.")
    }

}
