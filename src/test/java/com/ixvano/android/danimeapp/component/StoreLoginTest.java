/*
 * Tests the store's sign-in and sign-out handling end to end under Robolectric. Two JUnit rules
 * supply the store setup and a sign-in helper with its own server, and await() polls conditions
 * that settle on other threads. The tests cover four cases: a normal sign-in that sets a cookie
 * for every SDK domain, a refused sign-in that broadcasts a cancel and shows the auth failure
 * dialog, a sign-in page closed after an earlier sign-in, which must produce no failure dialog,
 * and a logout that clears the server session and the stored member type.
 */
package com.ixvano.android.danimeapp.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.SignInRule;
import com.ixvano.android.danimeapp.activity.StoreActivity;
import com.ixvano.android.danimeapp.activity.StoreRule;
import com.ixvano.android.danimeapp.util.MemberTypeUtil;
import com.ixvano.android.openidconnectsdk.auth.AuthWebViewActivity;
import com.ixvano.android.openidconnectsdk.auth.RpCookieAuthenticationActivity;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import unnamed.OcspSupportHelper;
import unnamed.SdkAuthUrls;

/** The store page's sign-in and sign-out URLs, which the store WebView hands to LoginManager and the sign-in SDK. */
@RunWith(RobolectricTestRunner.class)
public class StoreLoginTest {
    @Rule
    public final StoreRule store = new StoreRule();
    @Rule
    public final SignInRule signIn = new SignInRule();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The SDK's comma-separated domain list; a successful sign-in must verify one cookie per
     * entry, and a refused one none.
     */
    private final String[] domains = new SdkAuthUrls().getDomainList().split(",");
    /**
     * Sent with each page load; the tests recognise the store's reload by this exact map coming
     * back as the last additional headers.
     */
    private final Map<String, String> referer = Map.of("Referer", "https://store.example/store/");
    private WebView web;

    /** The login page's sign-in link: /store/auth, or /store/other when other is true. */
    private StoreActivity openAuthPage(boolean other) throws InterruptedException {
        String link = other ? AccessPoint.getUrl(R.id.url_other_login) : "https://store.example/store/auth";
        // The helper opens the link from the store with this Referer and returns the store
        // activity; the WebView is kept for later checks.
        StoreActivity activity = signIn.openSignInLink(store, link, referer);
        web = activity.findViewById(R.id.webView);
        return activity;
    }

    @Test
    public void authPageSignsInAndSetsEachDomainsCookie() throws Exception {
        StoreActivity activity = openAuthPage(false);
        // The sign-in helper is expected to return 0.
        assertEquals(0, signIn.signIn(activity, false));
        // The store must reload with the same Referer header before its final URL is checked.
        assertTrue(await(() -> referer.equals(shadowOf(web).getLastAdditionalHttpHeaders())));
        assertEquals(AccessPoint.getTopUrl(), shadowOf(web).getLastLoadedUrl());
        // verifyRpCookie is given every domain and must return as many entries as there are
        // domains.
        assertEquals(domains.length, OcspSupportHelper.getInstance(app).verifyRpCookie(domains).size());
    }

    /** The stand-in refuses a one-time password it did not issue (here from the other-login link): the store shows the app's failure dialog, and the SDK's error is reported with an error log (kept to send later: the log server is not reached here). */
    @Test
    public void refusedPasswordShowsTheFailureDialog() throws Exception {
        // Registers StatFs figures for the files directory: 1 << 20, that is 1,048,576 blocks
        // total, free and available alike.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        // The error log directory; the test later expects exactly one file in it.
        File logs = new File(app.getFilesDir(), ".errorlogs");
        AtomicBoolean cancelled = new AtomicBoolean();
        // A local receiver for the cancel-login action sets the flag, so the test can wait for the
        // SDK to give up.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.set(true);
            }
        }, new IntentFilter("com.ixvano.android.intent.action.CANCEL_LOGIN_VIEW"));
        StoreActivity activity = openAuthPage(true);
        assertEquals(0, signIn.signIn(activity, true));
        assertTrue(await(cancelled::get));
        // The store's page-finished handler is called directly with the top URL; the failure
        // dialog is expected to appear after this call.
        shadowOf(web).getWebViewClient().onPageFinished(web, AccessPoint.getTopUrl());
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_message_error_auth), shadowOf(shown).getMessage().toString());
        assertEquals(0, OcspSupportHelper.getInstance(app).verifyRpCookie(domains).size());
        // list() returns null until the directory exists, so the null check is needed before
        // counting.
        assertTrue(await(() -> logs.list() != null && logs.list().length == 1));
    }

    /**
     * In the host's order: signed in once, the user follows the other-login link and closes the
     * sign-in page. The SDK's screen is translucent, so the store behind it is only paused; the page
     * covers both (stopped); closing it brings the screen back (restart, start, resume), which
     * answers the store (restart, result, resume): a cancel, with no failure dialog.
     */
    @Test
    public void closedSignInPageAfterAnEarlierSignInIsACancel() throws Exception {
        // Built directly rather than through openAuthPage, so each lifecycle step of the store can
        // be driven by hand.
        ActivityController<StoreActivity> caller = Robolectric.buildActivity(StoreActivity.class, new Intent(app, StoreActivity.class)).setup();
        store.loaded(caller.get());
        web = caller.get().findViewById(R.id.webView);
        // With the store already on its auth page, the earlier sign-in below runs while the store
        // is paused and resumes it afterwards.
        web.loadUrl("https://store.example/store/auth", referer);
        caller.pause();
        assertEquals(0, signIn.signIn(caller.get(), false));
        caller.resume();

        web.loadUrl(AccessPoint.getUrl(R.id.url_other_login), referer);
        // The intent started for result opens the SDK screen, and is kept so its answer can be fed
        // back to the store later.
        Intent start = shadowOf(caller.get()).getNextStartedActivityForResult().intent;
        // Also takes the next entry off the plain started-activity queue, so it is not left for
        // later reads.
        shadowOf(caller.get()).getNextStartedActivity();
        caller.pause();
        ActivityController<RpCookieAuthenticationActivity> screen = Robolectric.buildActivity(RpCookieAuthenticationActivity.class, start).setup();
        assertTrue(await(() -> shadowOf(screen.get()).peekNextStartedActivity() != null));
        // The SDK screen must itself start the sign-in web page, checked by class name.
        assertEquals(AuthWebViewActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.pause().stop();
        caller.stop();
        screen.restart().resume();
        // Once the SDK screen is resumed again it is expected to finish on its own, on a worker
        // thread, hence the wait.
        assertTrue(await(() -> screen.get().isFinishing()));
        screen.pause().stop().destroy();
        caller.restart();
        // Controllers do not pass results between activities, so the finished screen's code and
        // data are handed to the store here.
        shadowOf(caller.get()).receiveResult(start, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        caller.resume();

        // The result extra must be -1011; a missing extra would read as the default 0 and fail.
        assertEquals(-1011, shadowOf(screen.get()).getResultIntent().getIntExtra("result", 0));
        shadowOf(web).getWebViewClient().onPageFinished(web, AccessPoint.getTopUrl());
        // String.valueOf turns a null message into the text "null", so a dialog without a message
        // cannot match the error text.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(app.getString(R.string.dialog_message_error_auth).equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage())));
        }
    }

    @Test
    public void logoutPageEndsTheSessionAtTheSignInServer() throws Exception {
        StoreActivity activity = openAuthPage(false);
        signIn.signIn(activity, false);
        assertTrue(await(() -> referer.equals(shadowOf(web).getLastAdditionalHttpHeaders())));
        // Member type 2 is saved before logout; afterwards the store must no longer count the user
        // as a signed-in member.
        MemberTypeUtil.saveMemberType(app, 2);
        assertEquals(1, signIn.server.sessionCount());

        // The logout URL is loaded through the WebView the application holds, while the check
        // below reads the activity's WebView.
        MyApplication.getInstance().getWebView().loadUrl(AccessPoint.getUrl(R.id.url_logout), referer);

        assertTrue(await(() -> AccessPoint.getUrl(R.id.url_logout).equals(shadowOf(web).getLastLoadedUrl())));
        // The sign-in server's one session from the earlier sign-in must be gone.
        assertEquals(0, signIn.server.sessionCount());
        assertFalse(MemberTypeUtil.isCurrentMemberTypeLoginMember(app));
    }

    /** The SDK and the store's certificate check answer on worker threads. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 tries with 25 ms sleeps, roughly five seconds plus idle time. Each try idles
        // the main looper so callbacks posted from other threads can run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Checked once more after the loop, so a timeout returns false and the caller's assertTrue
        // fails.
        return condition.getAsBoolean();
    }
}
