/*
 * Drives LaunchActivity with VIEW intents, as the system would deliver a tapped link, and checks
 * which URL the StoreActivity started next reports as loaded. open first resolves the intent
 * through the package manager, so each link must also match LaunchActivity's intent filter. It
 * then starts LaunchActivity, takes the StoreActivity intent it started, and hands that intent to
 * the rule. Push and player links map to their own pages, while refused links and relaunches from
 * history fall back to the launch page.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A link, OneLink or push URL opened on LaunchActivity lands on its store page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * Starts StoreActivity for the tests and reports the page it loaded. Being an instance field,
     * it is created afresh for each test.
     */
    @Rule
    public final StoreRule store = new StoreRule();

    private String open(String link) throws Exception {
        return open(link, 0);
    }

    private String open(String link, int flags) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The BROWSABLE category and the package name limit resolution to this app's browsable
        // filters. flags lets a test mark the intent, for example as launched from history.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName()).addFlags(flags);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        // Fails early if the link does not reach LaunchActivity through its filter, before any
        // redirect is checked.
        assertEquals(LaunchActivity.class.getName(), target.activityInfo.name);
        Robolectric.buildActivity(LaunchActivity.class, view.setClassName(app, target.activityInfo.name)).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        return store.loaded(store.open(next));
    }

    @Test
    public void pushLinkOpensItsPageWithTheOtherParameters() throws Exception {
        // The url parameter is decoded, and the remaining ref=push parameter is appended after
        // that URL's own query, giving a=1 then ref=push.
        assertEquals("https://store.example/c/x?a=1&ref=push",
                open("danimestore://openWebView?url=https%3A%2F%2Fstore.example%2Fc%2Fx%3Fa%3D1&ref=push"));
    }

    @Test
    public void playerLinkOpensTheTvTerminalPage() throws Exception {
        // contentId 25001001 becomes the partId query of the tv_terminal page.
        assertEquals("https://animestore.example/animestore/CF/tv_terminal?partId=25001001",
                open("danimestore://openPlayerView?contentId=25001001"));
    }

    @Test
    public void otherDomainsOneLinkWithoutAnswerAndRelaunchFromHistoryOpenTheLaunchPage() throws Exception {
        // A URL on a different domain is refused and yields the launch page, which the next two
        // links must match.
        String launch = open("danimestore://openWebView?url=https%3A%2F%2Fstore.example.evil%2F");
        assertEquals(launch, open("https://animestore.onelink.me/abc"));
        assertEquals(launch, open("danimestore://openWebView?url=https%3A%2F%2Fstore.example%2F", Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals(true, launch.startsWith("https://animestore.example/animestore/tp?vnm="));
    }

    @Test
    public void agreedStartRecordsTheFirstStartAndTheProvisioningRevokeOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
        // Both keys start absent, so the assertions below prove that this launch wrote them.
        assertEquals(false, prefs.contains("adAgreedFirstStart") || prefs.contains("isProvisioningRevoked"));
        open("danimestore://openWebView?url=https%3A%2F%2Fstore.example%2F");
        assertEquals(true, prefs.getBoolean("adAgreedFirstStart", false));
        assertEquals(true, prefs.getBoolean("isProvisioningRevoked", false));
    }
}
