package com.ixvano.android.danimeapp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.ServerRule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Store screen tests: the agreement is saved, and https goes through a closed local proxy port, so
 * the page's certificate check finds no server (and passes) without leaving this machine. The
 * stand-in servers a test starts here (start, serve) are stopped after it.
 */
public class StoreRule extends ServerRule {
    /** The store screen opened last. */
    public StoreActivity activity;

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
        super.after();
    }

    public StoreActivity open(Intent intent) {
        last = null;
        return activity = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
    }

    /**
     * An intent for the store sent while it is stopped behind another screen, delivered as the host
     * does by the store's launch mode in the manifest: singleTask brings the running store back
     * (restart, start, onNewIntent, resume); otherwise a new store opens on top (returned once its
     * first page has loaded). Returns the store shown.
     */
    public StoreActivity deliver(ActivityController<StoreActivity> running, Intent intent) throws Exception {
        if (RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(running.get().getComponentName(), 0)
                .launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            return running.restart().newIntent(intent).resume().get();
        }
        loaded(open(intent));
        return activity;
    }

    /** Opens the store as the launch screen does, waits for its first page and returns the page's bridge. */
    public StoreActivity.JavaKicker bridge() throws InterruptedException {
        loaded(open(new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class).putExtra("from", "launch")));
        return bridge(activity);
    }

    /** The bridge (dAnimeStoreJk) that a store screen gives its page. */
    public static StoreActivity.JavaKicker bridge(StoreActivity store) {
        return (StoreActivity.JavaKicker) shadowOf((android.webkit.WebView) store.findViewById(R.id.webView))
                .getJavascriptInterface("dAnimeStoreJk");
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
