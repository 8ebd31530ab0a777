/*
 * Lets a caller register the listener that receives inner route-change notifications.
 */
package com.ixvano.android.danimeapp.network

interface NetworkRouteChangeInner {
    fun setRouteChangeListener(listener: OnNetworkRouteChangeInnerListener)
}
