package com.ixvano.android.danimeapp.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import java.lang.ref.WeakReference

/**
 * [NetworkRouteChangeInnerReceiver] is network route change inner broadcast receiver.
 *
 * @constructor Create network route change inner broadcast receiver
 */
class NetworkRouteChangeInnerReceiver(context: Context) : BroadcastReceiver(), NetworkRouteChangeInner {

    // Network route change listener
    private var mRouteChangeListener: WeakReference<OnNetworkRouteChangeInnerListener>? = null

    /**
     * Constructor. register broadcast receiver for network changes
     */
    init {
        // registry Broadcast receiver for network changes
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // Registering here publishes this receiver before any listener is set, so a broadcast
        // delivered first finds mRouteChangeListener null and is dropped. The listener is held
        // only weakly, so the caller must keep its own strong reference or later broadcasts are
        // silently ignored too.
        context.registerReceiver(this, filter)
    }

    /**
     * Receive network route change broadcast
     *
     * @param context
     * @param intent
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Invoke route change listener
        mRouteChangeListener?.get()?.onNetworkRouteChangedInner()
    }

    /**
     * Set network route change listener for listen network route change
     *
     * @param listener network route change listener
     */
    override fun setRouteChangeListener(listener: OnNetworkRouteChangeInnerListener) {
        // set network route change listener subject to weak reference
        mRouteChangeListener = WeakReference<OnNetworkRouteChangeInnerListener>(listener)
    }
}
