/*
 * Passes one route-change event on to at most two listeners. onNetworkRouteChanged notifies the
 * WebView quality-setting listener first and the download listener second, and skips either one
 * that is unset. Each setter replaces the earlier listener. Only the download listener can be
 * cleared, by passing null.
 */
package com.ixvano.android.danimeapp.network

class NetworkChangeDetector {
    private var webViewQualitySettingRouteChangeListener: WebViewQualitySettingNetworkChangeListener? = null
    private var downloadNetworkChangeListenerRouteChangeListener: DownloadNetworkChangeListener? = null

    fun onNetworkRouteChanged() {
        webViewQualitySettingRouteChangeListener?.networkChangedNotification()
        downloadNetworkChangeListenerRouteChangeListener?.networkChangedNotification()
    }

    fun setWebViewQualitySettingNetworkChangeListener(listener: WebViewQualitySettingNetworkChangeListener) {
        webViewQualitySettingRouteChangeListener = listener
    }

    fun setDownloadNetworkChangeListener(listener: DownloadNetworkChangeListener?){
        downloadNetworkChangeListenerRouteChangeListener = listener
    }
}
