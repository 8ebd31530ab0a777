/*
 * Keeps a web page's quality values in step with the stored streaming and download quality
 * settings. When the singleton is first used, it registers a network-change listener with Network
 * that calls updateQuality. updateQuality compares a freshly built WebQualitySetting with the last
 * one sent and pushes only on a change, while the public setQuality() always pushes. Pushing runs
 * a JavaScript snippet in a weakly held WebView on the main thread.
 */
package com.ixvano.android.danimeapp.presentation.settings

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.network.Network
import com.ixvano.android.danimeapp.network.WebViewQualitySettingNetworkChangeListener
import java.lang.ref.WeakReference

/**
 * サービス間連携用WebView画像品質制御
 */
object WebViewQualitySetting {
    /**
     * The weak reference does not keep the WebView alive. Once the WebView is collected, pushes
     * are skipped.
     */
    private var mRequestWebView: WeakReference<WebView>? = null
    /**
     * This is the last value sent. It is recorded even when no WebView was there to receive it, so
     * a later updateQuality with the same value sends nothing.
     */
    private var mCurrentQuality: WebQualitySetting? = null

    init {
        Network.getInstance().setWebViewQualitySettingNetworkChangeListener(object : WebViewQualitySettingNetworkChangeListener {
            override fun networkChangedNotification() {
                updateQuality()
            }
        })
    }

    fun setWebView(
        webView: WebView
    ) {
        this.mRequestWebView = WeakReference<WebView>(webView)
    }

    /**
     * ネットワーク状況が変動した際の通知をうけ、画質設定を調整するための処理
     */
    fun updateQuality() {
        val currentQuality = WebQualitySetting.now()
        // The data class compares both the streaming and download definitions, so a change in
        // either one triggers a push.
        if (currentQuality != mCurrentQuality) {
            setQuality(currentQuality)
        }
    }


    /**
     * 現在の画質設定をWebViewに画質設定を通知します。
     */
    fun setQuality() {
        setQuality(WebQualitySetting.now())
    }

    /**
     * 指定した画質設定をサービス間連携用のWebViewに通知します。
     *
     * @param quality 画質設定
     */
    private fun setQuality(quality: WebQualitySetting) {
        // The value is stored before the null check, as noted on the field.
        this.mCurrentQuality = quality
        val target = mRequestWebView?.get()
        if (target == null) {
            Log.v("target webview is null")
            return
        }
        val handler =
            Handler(Looper.getMainLooper())
        // The call is posted to the main looper because WebView methods must run on the UI thread.
        handler.post {
            target.loadUrl("javascript:${quality.toJavaScriptForUpdate()}")
            Log.v("requestSetWebViewQualitySetting completed")
        }
    }


    data class WebQualitySetting(
        private val streaming: QualitySettingDefinition,
        private val download: QualitySettingDefinition
    ) {

        /**
         * サービス間連携用WebViewの画質設定を更新するJavaScrptを返します。
         */
        fun toJavaScriptForUpdate(): String {
            // `||` reuses an existing object on the page, and then both fields are overwritten
            // with the server interface values.
            return "var dAnimeStoreQualitySetting = dAnimeStoreQualitySetting || {};" +
                    "dAnimeStoreQualitySetting.streaming = ${streaming.dASServerInterfaceValue};" +
                    "dAnimeStoreQualitySetting.download = ${download.dASServerInterfaceValue};"
        }

        companion object {
            /**
             * 現在の画質設定を取得します。
             *
             */
            fun now(): WebQualitySetting {
                // Each quality is read through loadWithNetworkTypeJudgement, so the result depends
                // on the network type at the time of the call.
                return WebQualitySetting(
                    streaming = QualitySettingMenuItem.streaming.loadWithNetworkTypeJudgement(),
                    download = QualitySettingMenuItem.download.loadWithNetworkTypeJudgement()
                )
            }
        }
    }
}
