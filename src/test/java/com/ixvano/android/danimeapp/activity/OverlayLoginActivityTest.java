package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.component.CustomStoreWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * G2: the overlay login screen borrows the store's WebView for the login page. The sign-in
 * service stand-in refuses, so the screen is cancelled and the WebView goes back to the store.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayLoginActivityTest {

    @Test
    public void refusedLogin_cancelsTheScreenAndReturnsTheWebView() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putInt("agreedAPPVersion", 8)
                .putInt("agreedPermissionVersion", 1).putInt("agreedNotificationPermissionVersion", 2).commit();
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        CustomStoreWebView webView = MyApplication.getInstance().getWebView();
        View storeView = (View) webView.getParent().getParent();
        ViewGroup storeParent = (ViewGroup) storeView.getParent();

        ActivityController<OverlayLoginActivity> login = Robolectric.buildActivity(OverlayLoginActivity.class,
                new Intent(store, OverlayLoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup();

        assertSame(login.get().findViewById(R.id.login_view), storeView.getParent());
        assertTrue(login.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login.get()).getResultCode());
        login.destroy();
        assertSame(storeParent, storeView.getParent());
    }
}
