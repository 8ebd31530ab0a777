/*
 * Application subclass exposing fixed receive and sync endpoints, an app code, a version number
 * and an enabled flag as final fields; onCreate only calls the platform's.
 */
package org.obrefen.analytics.sdk;

import android.app.Application;

public class DcmAnalyticsApplication extends Application {

    public final String receiveUrl = "https://dev.dcm-analytics.com/dcm/auth/spReceive/";
    public final String syncUrl = "https://sy.dcm-analytics.com/dcm/sy/";
    public final String appCode = "gx";
    public final int version = 9;
    public final boolean enabled = true;

    public DcmAnalyticsApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
