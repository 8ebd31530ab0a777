package jp.co.ralbedor.android.cypherdrm.monitor;

import jp.co.ralbedor.android.cypherdrm.trusty.TrustyMonitor;

/**
 * Sends DRM error reports (a MonitorData with its error code and time) through the native
 * monitor.
 */
public class MonitorManager {
    public static volatile boolean tamperMonitoring = false;

    public static void report(int errorCode, MonitorData data) {
        data.setErrorCode(String.valueOf(errorCode));
        data.createOccurredAt();
        TrustyMonitor.sendHttpRequest(data.toJson());
    }

    public static void reportError(int errorCode, MonitorData data) {
        report(errorCode, data);
    }

    public static void notifyError(int errorCode, MonitorData data) {
        report(errorCode, data);
    }

    /** Marks that the app asked for tamper monitoring; the native library carries it out. */
    public static void startTamperMonitoring() {
        tamperMonitoring = true;
    }
}
