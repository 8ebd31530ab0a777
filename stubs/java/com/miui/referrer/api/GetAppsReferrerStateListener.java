// Stand-in for the listener type of Xiaomi's GetApps install-referrer client, which no registry
// serves. The AppsFlyer SDK names it; the client itself is absent, so the SDK finds no GetApps
// referrer service and nothing calls these methods.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
