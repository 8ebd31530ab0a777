package com.ixvano.android.danimeapp.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.activity.StoreActivity;
import com.ixvano.android.danimeapp.util.MemberTypeUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** G1, G3: the store page's sign-in and sign-out URLs, handed by the store WebView to LoginManager. */
@RunWith(RobolectricTestRunner.class)
public class StoreLoginTest {
    private Application app;
    private CustomStoreWebView webView;

    @Before
    public void openStore() {
        app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
        prefs.edit().putInt("agreedAPPVersion", 8).putInt("agreedPermissionVersion", 1)
                .putInt("agreedNotificationPermissionVersion", 2).commit();
        Robolectric.buildActivity(StoreActivity.class).setup();
        webView = MyApplication.getInstance().getWebView();
    }

    @After
    public void clear() {
        MemberTypeUtil.saveMemberType(app, 0);
    }

    /** The sign-in service stand-in refuses: the login view is cancelled and the store goes back to its top page. */
    @Test
    public void authPageWhileSignedOut_endsSignedOutOnTheTopPage() {
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.ixvano.android.intent.action.CANCEL_LOGIN_VIEW"));

        webView.loadUrl("https://store.example/store/auth?next=top");
        String loaded = awaitLoad(AccessPoint.getTopUrl());

        assertEquals(List.of("com.ixvano.android.intent.action.CANCEL_LOGIN_VIEW"), broadcasts);
        assertEquals(AccessPoint.getTopUrl(), loaded);
        assertFalse(MemberTypeUtil.isCurrentMemberTypeLoginMember(app));
    }

    @Test
    public void logoutPageWhileSignedIn_signsOutAndLoadsThePage() {
        MemberTypeUtil.saveMemberType(app, 2);
        assertTrue(MemberTypeUtil.isCurrentMemberTypeLoginMember(app));

        webView.loadUrl("https://store.example/store/logout");

        assertEquals("https://store.example/store/logout", awaitLoad("https://store.example/store/logout"));
        assertFalse(MemberTypeUtil.isCurrentMemberTypeLoginMember(app));
    }

    /** The WebView loads after the certificate check, which runs on its own thread. */
    private String awaitLoad(String expected) {
        for (int i = 0; i < 100 && !expected.equals(shadowOf(webView).getLastLoadedUrl()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return shadowOf(webView).getLastLoadedUrl();
    }
}
