/*
 * Turns push on in settings while signed out and follows the sign-in this starts, run through the
 * SignInRule. In the first case the sign-in SDK succeeds and sets its cookies. In the second the
 * SDK cannot show its page, and the overlay login screen takes over until push is accepted on the
 * push server. Work on worker threads is waited for with await, which also idles the main looper
 * so posted callbacks run.
 */
package com.ixvano.android.danimeapp.presentation.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.ServerRule;
import com.ixvano.android.danimeapp.SignInRule;
import com.ixvano.android.danimeapp.activity.OverlayLoginActivity;
import com.ixvano.android.danimeapp.activity.SettingsActivity;
import com.ixvano.android.danimeapp.activity.StoreActivity;
import com.ixvano.android.danimeapp.push.TokenManager;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import pushserver.PushServer;

import unnamed.OcspSupportHelper;
import unnamed.SdkAuthUrls;

/** Turning push on while signed out signs in through the sign-in SDK, against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPushLoginTest {
    @Rule
    public final SignInRule signIn = new SignInRule();
    @Rule
    public final ServerRule servers = new ServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The store, then settings with push off, whose push switch is turned on. */
    private SettingsActivity turnPushOn() {
        // Push starts off, so checking item 0 in the dialog turns it on; the store activity is set
        // up before settings.
        new PreferenceHelper(app).save("push_accept", false);
        Robolectric.buildActivity(StoreActivity.class).setup();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((SettingsFragment) settings.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG))
                .findPreference("setting_push").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) dialog.findViewById(R.id.list)).setItemChecked(0, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    @Test
    public void pushOnWhileSignedOutSignsInAndSetsEachDomainsCookie() throws Exception {
        SettingsActivity settings = turnPushOn();

        // Requires signIn to return 0; then every domain in the SDK's comma-separated list must
        // end up with a verified cookie, checked by matching the verified count to the domain
        // count.
        assertEquals(0, signIn.signIn(settings, false));
        String[] domains = new SdkAuthUrls().getDomainList().split(",");
        assertTrue(await(() -> OcspSupportHelper.getInstance(app).verifyRpCookie(domains).size() == domains.length));
    }

    /**
     * The SDK cannot show its page (another app takes the redirect: -17001), so settings open the
     * overlay login screen on the store's login page; the page's member-type report closes it and
     * push is accepted. The push server stand-in is pointed at only then: -Ddanimeapp.server would
     * move the store pages off store.example too, where the store's sign-in routing reads them.
     */
    @Test
    public void sdkWithoutItsPageLeavesTheLoginToTheOverlayLoginPage() throws Exception {
        signIn.otherAppTakesTheRedirect();
        SettingsActivity settings = turnPushOn();

        assertEquals(-17001, signIn.signIn(settings, false));
        // Settings respond by starting the overlay login for a result, and that intent is used to
        // build a real overlay activity.
        Intent start = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(OverlayLoginActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<OverlayLoginActivity> overlay = Robolectric.buildActivity(OverlayLoginActivity.class, start).setup();
        // The overlay shows the application's shared WebView and keeps it hidden until the login
        // page has finished loading.
        WebView web = MyApplication.getInstance().getWebView();
        assertSame(web, overlay.get().findViewById(R.id.webView));
        assertTrue(await(() -> AccessPoint.getUrl(R.id.url_login).equals(shadowOf(web).getLastLoadedUrl())));
        assertFalse(web.isShown());
        shadowOf(web).getWebViewClient().onPageFinished(web, AccessPoint.getUrl(R.id.url_login));
        assertTrue(web.isShown());

        ((StoreActivity.JavaKicker) shadowOf(web).getJavascriptInterface("dAnimeStoreJk")).changeMemberType4Status(1);
        assertTrue(await(() -> overlay.get().isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(overlay.get()).getResultCode());
        PushServer push = new PushServer();
        servers.serve(push);
        String dataId = push.register("token", "0");
        TokenManager.storeDataId(app, dataId);
        // Delivering the overlay's result to settings sends the agreement; the server flag turning
        // to "1" and push_accept becoming true show it went through.
        shadowOf(settings).receiveResult(start, Activity.RESULT_OK, null);
        assertTrue(await(() -> "1".equals(push.devices.get(dataId).permissionFlag)));
        assertTrue(new PreferenceHelper(app).loadBoolean("push_accept", false));
    }

    /** The SDK, the certificate check and the push server answer on worker threads. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Makes up to 200 passes of 25 ms, five seconds in all, and each pass idles the main
        // looper so results posted there are handled. It returns the last reading instead of
        // throwing, so the caller makes the assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}
