/*
 * Exercises StoreActivity's WebView navigation through StoreRule. It covers the start page, links
 * kept inside or sent outside by the navigation allow list, the CALL_PREVIOUS_URL local broadcast,
 * and the back key. Back goes back in the WebView when it has history, is ignored while the task
 * is pinned, and otherwise finishes. One test starts the player through the bridge, backs out of
 * PlayerActivity and delivers the resulting intent to the stopped store controller, then checks
 * that the page left is shown. Another checks that a screen turn keeps the same activity and its
 * URL.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.danimeapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;

import unnamed.PreferenceKey;
import unnamed.PreferenceStore;

/** Browse the store page, follow its links, go back, and return to the page left for the player. */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
    @Rule
    public final StoreRule store = new StoreRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storeLoadsLinksReturnsToThePreviousPageAndGoesBack() throws Exception {
        StoreActivity activity = store.open(new Intent(app, StoreActivity.class).putExtra("from", "launch"));
        // Opened from launch, the first page is the top page with a vnm query, the same page that
        // LaunchActivityTest's fallback expects.
        assertTrue(store.loaded(activity).startsWith("https://animestore.example/animestore/tp?vnm="));
        assertNull("no WebView error at the start", ShadowAlertDialog.getLatestAlertDialog());
        WebView web = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);

        StoreRule.follow(activity, "https://animestore.example/animestore/ci?workId=1");
        assertEquals("https://animestore.example/animestore/ci?workId=1", store.loaded(activity));

        // The broadcast carries a page URL in the URL extra, and the store loads that page.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("CALL_PREVIOUS_URL").putExtra("URL", "https://animestore.example/animestore/ci?workId=2"));
        assertEquals("https://animestore.example/animestore/ci?workId=2", store.loaded(activity));

        // With history, back calls goBack once and keeps the activity open.
        shadow.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadow.setCanGoBack(false);
        android.app.ActivityManager am = (android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        // With no history but the task pinned in lock task mode, back is ignored.
        shadowOf(am).setLockTaskModeState(android.app.ActivityManager.LOCK_TASK_MODE_PINNED);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        shadowOf(am).setLockTaskModeState(android.app.ActivityManager.LOCK_TASK_MODE_NONE);
        // Only with no history and no pinning does back finish the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Back from the player opens the store with the review flag: the host brings back the store the
     * player was opened from, on the page the player left it on (the player sends it at its start).
     */
    @Test
    @Config(shadows = StreamPlaybackTest.SurfaceViewWithSurface.class)
    public void backFromThePlayerShowsThePageLeft() throws Exception {
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class,
                new Intent(app, StoreActivity.class).putExtra("from", "launch")).setup();
        StoreActivity activity = controller.get();
        store.loaded(activity);
        String page = "https://animestore.example/animestore/ci?workId=1";
        StoreRule.follow(activity, page);
        store.loaded(activity);
        // previousWebViewUrl names the page followed above. The JSON is URL-encoded with UTF-8 as
        // the bridge argument.
        StoreRule.bridge(activity).launchStmPlayer(URLEncoder.encode("{\"contentId\":\"25001001\",\"title\":\"Ep 1\","
                + "\"mpdUrl\":\"https://video.example/a.mpd\",\"oneTimeKey\":\"k\",\"customDataUrl\":\"https://video.example/cd\","
                + "\"licenseUrl\":\"https://video.example/la\",\"previousWebViewUrl\":\"" + page + "\"}", "UTF-8"));
        shadowOf(Looper.getMainLooper()).idle();
        // The player intent is taken off the start queue, and the store is paused and stopped
        // before the player is built.
        Intent toPlayer = shadowOf(app).getNextStartedActivity();
        controller.pause().stop();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, toPlayer).setup().get();
        player.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // deliver hands the start that follows the player's back press to the existing controller;
        // the check reads the WebView of the activity it returns.
        StoreActivity shown = store.deliver(controller, shadowOf(app).getNextStartedActivity());
        assertEquals(page, ((WebView) shown.findViewById(R.id.webView)).getUrl());
    }

    @Test
    public void turningTheScreenKeepsThePageShown() throws Exception {
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class,
                new Intent(app, StoreActivity.class).putExtra("from", "launch")).setup();
        StoreActivity activity = controller.get();
        store.loaded(activity);
        StoreRule.follow(activity, "https://animestore.example/animestore/ci?workId=1");
        store.loaded(activity);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same instance shows the turn is handled without recreation, so the WebView keeps its
        // page.
        assertSame(activity, controller.get());
        assertEquals("https://animestore.example/animestore/ci?workId=1", ((WebView) activity.findViewById(R.id.webView)).getUrl());
    }

    @Test
    public void aLinkOffTheAllowListOpensOutsideAsWritten() throws Exception {
        // Only animestore.example is allowed, so a link to shop.example leaves the store.
        new PreferenceStore().putString(PreferenceKey.WEB_VIEW_NAVIGATION_ALLOWED_LIST, "animestore.example");
        StoreActivity activity = store.open(new Intent(app, StoreActivity.class).putExtra("from", "launch"));
        store.loaded(activity);
        StoreRule.follow(activity, "https://shop.example/search?q=a%26b+c");
        // The outside intent keeps the query exactly as written, with %26 and + neither decoded
        // nor re-encoded.
        assertEquals(Uri.parse("https://shop.example/search?q=a%26b+c"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void linksOfOtherSchemesAndHostsOffTheAllowListOpenOutsideTheStore() throws Exception {
        // The list is comma-separated and tolerates spaces. An entry with a path allows only URLs
        // under that path on that host.
        new PreferenceStore().putString(PreferenceKey.WEB_VIEW_NAVIGATION_ALLOWED_LIST, "animestore.example, store.example/store/");
        StoreActivity activity = store.open(new Intent(app, StoreActivity.class).putExtra("from", "launch"));
        store.loaded(activity);
        StoreRule.follow(activity, "https://store.example/other/page");
        assertEquals(Uri.parse("https://store.example/other/page"), shadowOf(app).getNextStartedActivity().getData());
        StoreRule.follow(activity, "https://store.example/store/page");
        assertEquals("https://store.example/store/page", store.loaded(activity));
        // A mailto link goes outside as ACTION_VIEW carrying the same URI.
        StoreRule.follow(activity, "mailto:help@store.example");
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("mailto:help@store.example"), outside.getData());
    }
}
