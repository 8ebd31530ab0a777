/*
 * Registers a default-network callback with ConnectivityManager as soon as it is constructed. Each
 * time a default network becomes available, it notifies the listener given to
 * setRouteChangeListener. The listener is held through a WeakReference, so events are dropped
 * silently before a listener is set or after it has been garbage collected. Only the most recent
 * listener is kept.
 */
package com.ixvano.android.danimeapp.network

import android.net.ConnectivityManager
import java.lang.ref.WeakReference

/**
 * 内部からのネットワーク経路更新の監視を行う
 */
class NetworkRouteChangeInnerCallback constructor(connectivityManager: ConnectivityManager) : NetworkRouteChangeInner {

    // リスナー
    private var mRouteChangeListener: WeakReference<OnNetworkRouteChangeInnerListener>? = null

    init {
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                super.onAvailable(network)
                // This runs on the thread ConnectivityManager uses for its callbacks, so the
                // listener must not assume it is on the main thread.
                mRouteChangeListener?.get()?.onNetworkRouteChangedInner()
            }
        })
    }

    override fun setRouteChangeListener(listener: OnNetworkRouteChangeInnerListener) {
        mRouteChangeListener = WeakReference(listener)
    }
}
