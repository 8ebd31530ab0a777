/*
 * Keeps one process-wide object that reports the device's current connection type and passes
 * network route changes on to a detector holding download and WebView quality listeners.
 * createInstance must run before getInstance, or getInstance throws. Each type query reads
 * ConnectivityManager again rather than caching a result. The constructor makes this object the
 * route-change listener of a callback built on the connectivity manager, so route changes arrive
 * in onNetworkRouteChangedInner and are forwarded to NetworkChangeDetector.onNetworkRouteChanged.
 */
package com.ixvano.android.danimeapp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.ixvano.android.danimeapp.log.Log;

public class Network implements OnNetworkRouteChangeInnerListener {
    /**
     * Codes returned by getNetworkType; NETWORK_NONE is the only value that checkNetworkOk treats
     * as offline.
     */
    static private final int NETWORK_NONE = 0;
    static private final int NETWORK_MOBILE = 1;
    static private final int NETWORK_WIFI = 2;
    static private final int NETWORK_OTHER = 3;

    /**
     * Set by the first createInstance call only, so the Context passed first is the one used for
     * the connectivity service.
     */
    static private Network singleton;

    /**
     * ConnectivityManager
     */
    private final ConnectivityManager mConnectivityMgr;
    private final NetworkChangeDetector mNetworkChangeDetector;

    /**
     * Registers this object as the route listener before the detector is created; the detector
     * only receives events through onNetworkRouteChangedInner.
     */
    private Network(final Context context) {
        mConnectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final OnNetworkRouteChangeInnerListener listener = this;
        final NetworkRouteChangeInnerCallback callback = new NetworkRouteChangeInnerCallback(mConnectivityMgr);
        callback.setRouteChangeListener(listener);
        mNetworkChangeDetector = new NetworkChangeDetector();
    }

    static public void createInstance(final Context context) {
        if (singleton == null) {
            singleton = new Network(context);
        }
    }

    /**
     * Throws IllegalStateException when createInstance has not run yet.
     */
    static public Network getInstance() {
        final Network instance = singleton;
        if (instance == null) {
            throw new IllegalStateException("instance yet.");
        }
        return instance;
    }


    private boolean checkNetworkOk() {
        return NETWORK_NONE != getNetworkType();
    }

    /**
     * Below API P this reads the legacy NetworkInfo type; from P on it reads the transport flags
     * of the active network. Wi-Fi is tested before cellular, so a network with both transports
     * reports NETWORK_WIFI. Any case not matched falls through to NETWORK_NONE. For example, a
     * legacy ethernet type on a pre-P device yields NONE, while on P or later ethernet yields
     * NETWORK_OTHER.
     */
    private int getNetworkType() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            NetworkInfo networkInfo = mConnectivityMgr.getActiveNetworkInfo();
            // Null here means there is no active network, which is reported as NETWORK_NONE.
            if (networkInfo == null) {
                Log.v("getNetworkType() networkInfo is null");
            } else {
                final int type = networkInfo.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    Log.v("getNetworkType() available wifi");
                    return NETWORK_WIFI;
                }
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    Log.v("getNetworkType() available cellular");
                    return NETWORK_MOBILE;
                }
            }
        } else {
            if (mConnectivityMgr == null) {
                Log.v("getNetworkType() connectivityManager is null");
            } else {
                final NetworkCapabilities capabilities =
                        mConnectivityMgr.getNetworkCapabilities(mConnectivityMgr.getActiveNetwork());
                // Null capabilities, for example when there is no active network, also end as
                // NETWORK_NONE.
                if (capabilities == null) {
                    Log.v("getNetworkType() capabilities is null");
                } else {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        Log.v("getNetworkType() available wifi");
                        return NETWORK_WIFI;
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        Log.v("getNetworkType() available cellular");
                        return NETWORK_MOBILE;
                    }
                    // These transports count as connected but are neither Wi-Fi nor cellular, so
                    // isAvailableMobile stays false for them.
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                        Log.v("getNetworkType() available other");
                        return NETWORK_OTHER;
                    }
                }
            }
        }
        Log.v("getNetworkType() network is unavailable");
        return NETWORK_NONE;
    }

    /**
     * Converts the code into a display label. The empty default is only returned for a code
     * outside the four constants.
     */
    public String getNetworkTypeString() {
        String result = "";
        switch (getNetworkType()) {
            case NETWORK_NONE:
                result = "None";
                break;
            case NETWORK_MOBILE:
                result = "SIM";
                break;
            case NETWORK_WIFI:
                result = "Wi-Fi";
                break;
            case NETWORK_OTHER:
              result = "Other";
                break;
        }
        return result;
    }

    /**
     * True only when cellular is the chosen type, so Wi-Fi plus cellular gives false because Wi-Fi
     * is tested first.
     */
    public boolean isAvailableMobile() {
        return NETWORK_MOBILE == getNetworkType();
    }

    /**
     * Delegates storage of the listener to the detector, which fires it on route changes.
     */
    public void setDownloadNetworkChangeListener(final DownloadNetworkChangeListener listener) {
        if (mNetworkChangeDetector == null) {
            return;
        }
        mNetworkChangeDetector.setDownloadNetworkChangeListener(listener);
    }

    public void setWebViewQualitySettingNetworkChangeListener(final WebViewQualitySettingNetworkChangeListener
                                                                      listener) {
        if (mNetworkChangeDetector == null) {
            return;
        }
        mNetworkChangeDetector.setWebViewQualitySettingNetworkChangeListener(listener);
    }

    public boolean isNetworkOk() {
        return checkNetworkOk();
    }

    /**
     * Called from the route callback; it forwards without checking the current type, leaving that
     * to the detector.
     */
    @Override
    public void onNetworkRouteChangedInner() {
        if (mNetworkChangeDetector == null) {
            return;
        }
        mNetworkChangeDetector.onNetworkRouteChanged();
    }


}
