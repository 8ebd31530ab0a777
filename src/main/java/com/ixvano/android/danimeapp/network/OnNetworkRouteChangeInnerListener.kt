/*
 * Receives a call from NetworkRouteChangeInnerCallback each time the system reports a default
 * network as available.
 */
package com.ixvano.android.danimeapp.network

interface OnNetworkRouteChangeInnerListener {

    /**
     * ネットワーク接続状況の変化を通知
     */
    fun onNetworkRouteChangedInner()

}
