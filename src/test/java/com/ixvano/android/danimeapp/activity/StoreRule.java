package com.ixvano.android.danimeapp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

/**
 * Store screen tests: the agreement is saved, and https goes through a closed local proxy port, so
 * the page's certificate check finds no server (and passes) without leaving this machine. The
 * stand-in servers a test starts here are stopped after it, and the app's server addresses restored.
 */
public class StoreRule extends ExternalResource {
    private final List<LocalServer> servers = new ArrayList<>();
    private boolean served;

    @Override
    protected void before() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putInt("agreedAPPVersion", 8).putInt("agreedPermissionVersion", 1)
                .putInt("agreedNotificationPermissionVersion", 2).commit();
    }

    @Override
    protected void after() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        for (LocalServer server : servers) {
            server.stop();
        }
        if (served) {
            System.clearProperty(AccessPoint.SERVER_PROPERTY);
            AccessPoint.init();
        }
    }

    /** Starts a stand-in server for this test and returns its address. */
    public String start(LocalServer server) throws Exception {
        servers.add(server);
        return server.start();
    }

    /** Starts the stand-in server that the app's server addresses go to (-Ddanimeapp.server) for this test. */
    public void serve(LocalServer server) throws Exception {
        served = true;
        System.setProperty(AccessPoint.SERVER_PROPERTY, start(server));
        AccessPoint.init();
    }

    public StoreActivity open(Intent intent) {
        last = null;
        return Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
    }

    /** The next URL the store WebView loads, once its certificate check has answered. */
    public String loaded(StoreActivity store) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf((android.webkit.WebView) store.findViewById(R.id.webView)).getLastLoadedUrl();
            if (url != null && !url.equals(last)) {
                return last = url;
            }
            Thread.sleep(25);
        }
        return null;
    }

    private String last;

    /** The page follows a link: the WebView asks its client whether to load it. */
    public static void follow(StoreActivity store, String url) {
        android.webkit.WebView web = store.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        });
    }
}
