package com.ixvano.android.danimeapp;

import android.util.Log;

import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

import unnamed.AnimeUrlLoader;
import unnamed.BillingUrlMap;
import unnamed.FeatureFlags;
import unnamed.GlobalNavigationUrlMap;
import unnamed.PreferenceKeys;
import unnamed.PushRequestUrls;
import unnamed.SdkAuthUrls;
import unnamed.StoreTransitionUrls;

/**
 * Server addresses: joins the res/xml/access_point_* maps, keyed by R.id.url_*.
 * The system property {@link #SERVER_PROPERTY} (for example "http://127.0.0.1:8080"), read at
 * {@link #init()}, replaces the scheme and host of every address; without it, a debuggable build
 * (FeatureFlags) uses the server address saved in Settings, as "http://" + address; the saved
 * "localhost" (Settings' default choice) counts as no address, as Settings treats it.
 */
public final class AccessPoint {

    public static final String SERVER_PROPERTY = "danimeapp.server";

    private static final Map<Integer, String> sUrls = new HashMap<>();

    private AccessPoint() {
    }

    public static synchronized void init() {
        sUrls.clear();
        sUrls.putAll(new AnimeUrlLoader().getUrls());
        sUrls.putAll(new StoreTransitionUrls().getUrlMap());
        sUrls.putAll(new GlobalNavigationUrlMap().getUrls());
        sUrls.putAll(new BillingUrlMap().getUrls());
        sUrls.putAll(new PushRequestUrls().getUrls());
        sUrls.putAll(new SdkAuthUrls().getUrls());
        final String saved = FeatureFlags.instance.isEnabled() ? new PreferenceHelper(MyApplication.getInstance())
                .loadString(PreferenceKeys.root.serverAddress().getKey(), "") : "";
        final String server = System.getProperty(SERVER_PROPERTY,
                saved.isEmpty() || saved.equals("localhost") ? "" : "http://" + saved);
        if (!server.isEmpty()) {
            Log.i("AccessPoint", "server=" + server);
            for (Map.Entry<Integer, String> entry : sUrls.entrySet()) {
                entry.setValue(entry.getValue().replaceFirst("^https://[^/]*", server));
            }
        }
    }

    public static synchronized String getUrl(int id) {
        return sUrls.get(id);
    }

    public static String getTopUrl() {
        return getUrl(R.id.url_top);
    }

    public static String getMyPageUrl() {
        return getUrl(R.id.url_mypage);
    }

    public static String getEcSiteUrl() {
        return getUrl(R.id.url_ec_site);
    }

    public static String getVideoPlayInfoUrl() {
        return getUrl(R.id.url_video_play_info);
    }
}
