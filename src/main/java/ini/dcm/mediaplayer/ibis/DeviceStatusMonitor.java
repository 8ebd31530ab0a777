/*
 * Tracks the device's connectivity and reports it to a listener as a small integer network type,
 * using the values listed in the class note. start chooses a handler and registers a broadcast
 * receiver; on SDK 23 and above it also registers a ConnectivityManager callback for validated
 * networks, and below that the receiver's filter listens for CONNECTIVITY_ACTION. stop undoes this
 * and must follow start. Both the callback and the receiver get the type from computeNetworkType,
 * which reads the active network's transports on Android P and above, and the legacy NetworkInfo
 * type and cellular subtype table below that. The listener is invoked synchronously from whichever
 * callback delivers the event.
 */
package ini.dcm.mediaplayer.ibis;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.util.Util;

/**
 * A helper class for monitoring device hardware status (e.g. connectivity, etc).
 * <p/>
 * Network types: 0 = no network, 1 = 2G, 2 = 3G, 3 = 4G, 4 = Wi-Fi, 5 = Ethernet, 100 = other.
 */
public class DeviceStatusMonitor {

    /**
     * Set in start and used as the thread for receiver callbacks; ConnectivityCallback drops
     * events while it is null.
     */
    private Handler handler;
    private final Context context;

    private BroadcastReceiver receiver;
    /**
     * Non-null only while a network callback is registered; stop uses it to decide whether to
     * unregister.
     */
    private ConnectivityCallback networkCallback;
    private NetworkTypeListener listener;
    /**
     * Only checked for null in notifyListener; the listener is called directly rather than posted
     * to this handler.
     */
    private Handler listenerHandler;

    public DeviceStatusMonitor(Context context) {
        this.context = context;
    }

    /** Sets the listener for the status monitor. */
    public void setListener(NetworkTypeListener listener, Handler listenerHandler) {
        this.listener = listener;
        this.listenerHandler = listenerHandler;
    }

    /**
     * Starts the monitor.
     *
     * @param handler handler to create the thread
     */
    public void start(Handler handler) {
        // The handler is the given one, or else one on the calling thread's looper, or else one on
        // the main looper, so receiver callbacks always have a thread to run on.
        if (handler != null) {
            this.handler = handler;
        } else if (Looper.myLooper() != null) {
            this.handler = new Handler(Looper.myLooper());
        } else {
            this.handler = new Handler(Looper.getMainLooper());
        }

        IntentFilter filter = new IntentFilter();
        // On SDK 23 and above, changes come from the network callback and the filter gets no
        // action; below that, the filter listens for CONNECTIVITY_ACTION broadcasts.
        if (Util.SDK_INT >= 23) {
            registerNetworkCallback();
        } else {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        receiver = new ConnectivityReceiver();
        // Passing the handler makes onReceive run on that handler's thread.
        context.registerReceiver(receiver, filter, null, this.handler);
    }

    /**
     * Stops the monitor.
     */
    public void stop() {
        // Requires an earlier start: this unregisters the receiver registered there and clears the
        // handler that start set.
        context.unregisterReceiver(receiver);
        receiver = null;
        if (networkCallback != null) {
            unregisterNetworkCallback();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Reports the network type.
     */
    private void notifyListener(final int networkType) {
        if (listenerHandler != null && listener != null) {
            MediaLog.debug("DeviceStatusMonitor", "=== networkType= " + networkType);
            listener.onNetworkTypeChanged(networkType);
        }
    }

    /**
     * Looks the subtype up in the static table; a subtype with no entry gives 100 (other).
     */
    private static int toNetworkType(int subtype) {
        if (subtypeToNetworkType.indexOfKey(subtype) >= 0) {
            return subtypeToNetworkType.get(subtype);
        } else {
            return 100;
        }
    }

    /**
     * Below Android P, a null NetworkInfo is replaced by the active one, and if none is found the
     * result is 100, not 0. Wi-Fi counts only when connected, mobile uses the subtype table,
     * Ethernet gives 5, and any other type gives 0.
     */
    private static int computeNetworkType(Context context, NetworkInfo networkInfo) {

        // From Android P on, the NetworkInfo argument is ignored and the active network's
        // transports decide the type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return DeviceStatusMonitor.getActiveNetworkType(context);
        }

        if (networkInfo == null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return 100;
            }
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return 100;
            }
        }
        int networkType = 0;
        int networkTypeType = networkInfo.getType();
        int networkTypeSubType = networkInfo.getSubtype();
        // Example: TYPE_MOBILE with subtype NETWORK_TYPE_LTE maps to 3, while a Wi-Fi info that is
        // not connected leaves 0.
        if (networkTypeType == ConnectivityManager.TYPE_WIFI) {
            networkType = networkInfo.isConnected() ? 4 : networkType;
        } else if (networkTypeType == ConnectivityManager.TYPE_MOBILE) {
            networkType = DeviceStatusMonitor.toNetworkType(networkTypeSubType);
        } else if (networkTypeType == ConnectivityManager.TYPE_ETHERNET) {
            networkType = 5;
        }
        return networkType;
    }

    /**
     * Requests only networks with the validated capability, so onAvailable fires once a network
     * has passed validation. Any exception leaves networkCallback null, which later makes stop
     * skip unregistering.
     */
    private void registerNetworkCallback() {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                MediaLog.warn("DeviceStatusMonitor", "Cannot access connectivity service");
            } else {
                NetworkRequest networkRequest =
                        new NetworkRequest
                                .Builder()
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                                .build();
                networkCallback = new ConnectivityCallback();
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
            }
        } catch (Exception ex) {
            // Failing to register a network callback is not fatal, so it is ignored.
            networkCallback = null;
        }
    }

    /**
     * Clears networkCallback whether or not the connectivity service could be reached.
     */
    private void unregisterNetworkCallback() {
        if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } else {
                MediaLog.warn("DeviceStatusMonitor", "Cannot access connectivity service");
            }
        }
        networkCallback = null;
    }

    /**
     * Starts at 0, so no active network, missing capabilities, an unmatched transport, or cellular
     * without READ_PHONE_STATE all report 0; only a missing connectivity service gives 100. Wi-Fi
     * is tested before cellular, so a network with both transports reports 4.
     */
    private static int getActiveNetworkType(Context context) {
        int networkType = 0;
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return 100;
            }

            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities activeNetworkCapabilities =
                        connectivityManager.getNetworkCapabilities(activeNetwork);
                if (activeNetworkCapabilities != null) {
                    if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        networkType = 4;
                    } else if (activeNetworkCapabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        TelephonyManager telephonyManager =
                                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null
                                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                                == PackageManager.PERMISSION_GRANTED) {
                            // The cellular generation comes from getDataNetworkType, which needs
                            // the READ_PHONE_STATE permission checked just above.
                            networkType = DeviceStatusMonitor.toNetworkType(telephonyManager.getDataNetworkType());
                        }
                    } else if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        networkType = 5;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while querying is logged, and the value reached so far is returned.
            MediaLog.debug("DeviceStatusMonitor", "no permission for the connectivity service");
        }
        return networkType;
    }

    /**
     * start registers this receiver with the monitor's handler, so onReceive runs on that
     * handler's thread.
     */
    public final class ConnectivityReceiver extends BroadcastReceiver {
        private ConnectivityReceiver() {
        }

        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            // Registering delivers the last sticky connectivity broadcast at once; skipping it
            // means the listener hears only changes that happen after start.
            if (isInitialStickyBroadcast()) {
                return;
            }
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                DeviceStatusMonitor.reportNetworkType(
                        DeviceStatusMonitor.this, DeviceStatusMonitor.getNetworkType(context, networkInfo));
            }
        }
    }

    public interface NetworkTypeListener {
        /**
         * Called on a network type change.
         *
         * @param networkType the current type of network.
         */
        void onNetworkTypeChanged(int networkType);
    }

    /**
     * Registered without a handler, so its methods run on the thread that ConnectivityManager
     * chooses, not on the monitor's handler.
     */
    public final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
        private ConnectivityCallback() {
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Events are dropped until start has set a handler.
            if (DeviceStatusMonitor.getHandler(DeviceStatusMonitor.this) == null) {
                return;
            }


            ConnectivityManager connectivityManager =
                    (ConnectivityManager)
                            DeviceStatusMonitor.getContext(DeviceStatusMonitor.this)
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // If the service is missing, a null NetworkInfo is passed; below Android P that falls
            // back to the active network.
            NetworkInfo networkInfo =
                    connectivityManager != null ? connectivityManager.getNetworkInfo(network) : null;

            DeviceStatusMonitor.reportNetworkType(
                    DeviceStatusMonitor.this,
                    DeviceStatusMonitor.getNetworkType(DeviceStatusMonitor.getContext(DeviceStatusMonitor.this), networkInfo));
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // Any lost network is reported as 0, even when another network is still active.
            DeviceStatusMonitor.reportNetworkType(DeviceStatusMonitor.this, 0);
        }
    }

    /**
     * Static accessors that let the inner callback classes reach the monitor's private state and
     * helpers.
     */
    public static Context getContext(DeviceStatusMonitor monitor) {
        return monitor.context;
    }

    public static Handler getHandler(DeviceStatusMonitor monitor) {
        return monitor.handler;
    }

    public static void reportNetworkType(DeviceStatusMonitor monitor, int networkType) {
        monitor.notifyListener(networkType);
    }

    public static int getNetworkType(Context context, NetworkInfo networkInfo) {
        return computeNetworkType(context, networkInfo);
    }

    /**
     * Maps TelephonyManager subtypes to 1, 2 or 3 for the cellular generation, 4 for IWLAN and 100
     * for unknown; an anonymous subclass's initializer builds it once when the class loads.
     */
    private static SparseArray<Integer> subtypeToNetworkType = new SparseArray<Integer>() {{
        put(TelephonyManager.NETWORK_TYPE_UNKNOWN, 100);
        put(TelephonyManager.NETWORK_TYPE_GPRS, 1);
        put(TelephonyManager.NETWORK_TYPE_EDGE, 1);
        put(TelephonyManager.NETWORK_TYPE_UMTS, 2);
        put(TelephonyManager.NETWORK_TYPE_CDMA, 1);
        put(TelephonyManager.NETWORK_TYPE_EVDO_0, 2);
        put(TelephonyManager.NETWORK_TYPE_EVDO_A, 2);
        put(TelephonyManager.NETWORK_TYPE_1xRTT, 1);
        put(TelephonyManager.NETWORK_TYPE_HSDPA, 2);
        put(TelephonyManager.NETWORK_TYPE_HSUPA, 2);
        put(TelephonyManager.NETWORK_TYPE_HSPA, 2);
        put(TelephonyManager.NETWORK_TYPE_EVDO_B, 2);
        put(TelephonyManager.NETWORK_TYPE_LTE, 3);
        put(TelephonyManager.NETWORK_TYPE_EHRPD, 2);
        put(TelephonyManager.NETWORK_TYPE_HSPAP, 2);
        // The GSM, TD-SCDMA and IWLAN entries are added only on SDK 25 and above.
        if (Util.SDK_INT >= 25) {
            put(TelephonyManager.NETWORK_TYPE_GSM, 1);
            put(TelephonyManager.NETWORK_TYPE_TD_SCDMA, 2);
            put(TelephonyManager.NETWORK_TYPE_IWLAN, 4);
        }
        // Subtype 19 maps to 3 on every SDK level.
        put(19, 3);
    }};
}
