/*
 * Wraps the process-wide WebView CookieManager singleton to read, set and clear cookies. The
 * methods that set or remove cookies end with saveCookie, so changes are flushed to storage at
 * once instead of staying only in memory.
 */
package com.ixvano.android.danimeapp.util

import android.webkit.CookieManager
import android.webkit.WebView

object CookieHelper {
    /**
     * アクセス先のurlからクッキー情報を取得する。
     *
     * @param url 取得したいクッキーが設定されたurl
     * @return urlに設定されたクッキー
     */
    @JvmStatic
    fun getCookie(url: String?): String? {
        return CookieManager.getInstance().getCookie(url)
    }

    /**
     * すべてのクッキーを削除してからフラッシュ処理を行う。
     */
    @JvmStatic
    fun removeAllCookies() {
        // No callback is passed, so the caller gets no notice of when or whether the removal
        // finished.
        CookieManager.getInstance().removeAllCookies(null)
        // remove cookies immediately.
        saveCookie()
    }

    /**
     * クッキーを強制的にフラッシュする。
     */
    @JvmStatic
    fun saveCookie() {
        CookieManager.getInstance().flush()
    }

    /**
     * サードパーティークッキーを受け付けるように設定する。
     */
    @JvmStatic
    fun setAcceptThirdPartyCookies(view: WebView?) {
        if (view == null) {
            return
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
    }

    /**
     * アクセス先のurlにクッキー情報を設定する。
     * 設定したクッキー情報は直ちにフラッシュされるため、
     * ファイルI/Oが発生し処理に時間を要する場合があることに注意が必要。
     *
     * @param url        クッキーを設定するurl
     * @param cookieList 設定したいクッキーのリスト
     */
    @JvmStatic
    fun setCookie(url: String?, cookieList: List<String>?) {
        // A null or empty url or list returns early, without touching the cookie store and without
        // flushing.
        if (url == null || url.isEmpty()) {
            return
        }
        if (cookieList == null || cookieList.isEmpty()) {
            return
        }
        for (cookie in cookieList) {
            // Each string in the list is applied as a separate cookie for the same url.
            CookieManager.getInstance().setCookie(url, cookie)
        }

        // saveCookie immediately because app could killed immediately.
        saveCookie()
    }
}
