/*
 * Forwards a string to the native method httpClientRequestJni and returns nothing.
 */
package jp.co.ralbedor.android.cypherdrm.trusty;

public class TrustyMonitor {

    public static void sendHttpRequest(String data) {
        httpClientRequestJni(data);
    }

    private static native void httpClientRequestJni(String data);
}
