/*
 * Receives networkChangedNotification from NetworkChangeDetector.onNetworkRouteChanged when
 * registered through setDownloadNetworkChangeListener.
 */
package com.ixvano.android.danimeapp.network

interface DownloadNetworkChangeListener {
    fun networkChangedNotification()
}
