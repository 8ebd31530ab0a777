/*
 * Exercises the bridge object that StoreRule takes from the store WebView. Each test opens a fresh
 * store through store.bridge() and calls bridge methods as the page would. Where the bridge posts
 * UI work, the test idles the main looper before checking views, the saved member type, started
 * intents or toasts. getNextStartedActivity consumes the intent it returns, so a null after a call
 * shows that call started nothing new.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.library.BookLibraryActivity;
import com.ixvano.android.danimeapp.util.MemberTypeUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** The page and the app sharing state, and the external browser, through the bridge dAnimeStoreJk, and its hand-on of other areas' actions. */
@RunWith(RobolectricTestRunner.class)
public class StoreBridgeTest {
    @Rule
    public final StoreRule store = new StoreRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the main-thread work that bridge calls post; view changes are checked only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageAndAppShareBarsMemberTypeBalancesAndUuid() throws Exception {
        StoreActivity.JavaKicker jk = store.bridge();
        // Hiding removes both the footer and the action bar; showing again is checked on the
        // footer only.
        jk.hideMenuBar(true);
        idle();
        assertEquals(View.GONE, store.activity.findViewById(R.id.button_footer).getVisibility());
        assertFalse(store.activity.getSupportActionBar().isShowing());
        jk.hideMenuBar(false);
        idle();
        assertEquals(View.VISIBLE, store.activity.findViewById(R.id.button_footer).getVisibility());

        jk.changeMemberType4Status(2);
        // No idle is needed before this check, so the member type is saved during the bridge call
        // itself.
        assertEquals(2, MemberTypeUtil.getMemberType(app));
        // The page sends its navigation info URL-encoded. The dpoint value 1200 is shown with a
        // grouping separator as "1,200", and the coin count and account id are shown as sent.
        jk.notifyGlobalNavigationInfo(URLEncoder.encode("{\"dpoint\":1200,\"coin\":35,\"dAccountID\":\"user01\"}", "UTF-8"));
        idle();
        assertEquals("1,200", ((TextView) store.activity.findViewById(R.id.dpoint_value)).getText().toString());
        assertEquals("35", ((TextView) store.activity.findViewById(R.id.manga_coin_value)).getText().toString());
        assertEquals("user01", ((TextView) store.activity.findViewById(R.id.global_navigation_daccountid_text)).getText().toString());
        // With no push id registered here, both fields come back as empty strings.
        assertEquals("{\"pushId\":\"\",\"oldPushId\":\"\"}", jk.isPushAvailable());

        android.webkit.WebView web = store.activity.findViewById(R.id.webView);
        // A finished page load makes the client load a script that first checks whether the bridge
        // exists; only that prefix is compared.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://animestore.example/animestore/tp");
        idle();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:if (typeof dAnimeStoreJk"));
    }

    @Test
    public void externalLinkOpensInTheBrowserUnlessTheScreenIsPinned() throws Exception {
        StoreActivity.JavaKicker jk = store.bridge();
        // The address is URL-encoded as the page passes it, and the view intent must carry it
        // decoded.
        jk.openWebBrowser(URLEncoder.encode("https://help.example/faq?q=1", "UTF-8"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://help.example/faq?q=1"), browser.getData());

        // Once the screen is pinned in lock-task mode, the same call starts no browser.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        jk.openWebBrowser(URLEncoder.encode("https://help.example/faq?q=2", "UTF-8"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void libraryAndBatchLicenceAreHandedOn() throws Exception {
        StoreActivity.JavaKicker jk = store.bridge();
        jk.launchLibrary();
        assertEquals(BookLibraryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // An empty id list starts no screen and only shows a non-empty toast.
        jk.batchLicense("");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        // A comma-separated id list hands on to MyContentsActivity.
        jk.batchLicense("25001001,25001002");
        assertEquals(MyContentsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void streamingIsHandedToThePlayer() throws Exception {
        StoreActivity.JavaKicker jk = store.bridge();
        // The player intent is tagged with "via" set to "WebView" and carries a playlist built
        // from the encoded JSON.
        jk.launchStmPlayer(URLEncoder.encode("{\"contentId\":\"25001001\",\"title\":\"Ep 1\",\"mpdUrl\":\"https://video.example/a.mpd\","
                + "\"oneTimeKey\":\"k\",\"customDataUrl\":\"https://video.example/cd\",\"licenseUrl\":\"https://video.example/la\"}", "UTF-8"));
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("WebView", player.getStringExtra("via"));
        assertTrue(player.hasExtra("playlist"));
    }
}
