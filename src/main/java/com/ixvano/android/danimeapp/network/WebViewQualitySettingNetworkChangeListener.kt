/*
 * Receives networkChangedNotification from NetworkChangeDetector, before the download listener, on
 * each route change.
 */
package com.ixvano.android.danimeapp.network

interface WebViewQualitySettingNetworkChangeListener {
    fun networkChangedNotification()
}
