/*
 * Calls the coin and subscription purchase methods of the bridge and reads the title of the error
 * dialog each one raises. Titles are compared between calls: repeating the same request repeats
 * the same title, while a different failure shows another title.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;

/** Coins, and the subscription and its restore: with no Play billing service here, each purchase ends unpaid with its error. */
@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest {
    @Rule
    public final StoreRule store = new StoreRule();

    /**
     * Runs posted work, requires a showing dialog, and dismisses it so the next call's dialog is
     * the latest; returns that dialog's title.
     */
    private static String errorShown() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no error dialog", dialog);
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void coinPurchaseEndsUnpaidAndTellsThePage() throws Exception {
        StoreActivity.JavaKicker jk = store.bridge();
        jk.purchaseCoin(URLEncoder.encode("{\"coin_id\":\"coin_100\"}", "UTF-8"));
        String code = errorShown();
        // After the failure, the WebView loads a script that calls the page's purchaseCoinResult
        // callback.
        assertTrue(store.loaded(store.activity).contains("jk.purchaseCoinResult("));
        jk.purchaseCoin(URLEncoder.encode("{\"coin_id\":\"coin_100\"}", "UTF-8"));
        assertEquals(code, errorShown());
        // A request naming no coin fails with a title different from a request that names one.
        jk.purchaseCoin(URLEncoder.encode("{}", "UTF-8"));
        assertTrue(!code.equals(errorShown()));
    }

    @Test
    public void subscriptionAndRestoreEndUnpaid() throws Exception {
        StoreActivity.JavaKicker jk = store.bridge();
        jk.subscribe();
        String code = errorShown();
        // Restore fails with a different title than subscribe, and a second subscribe repeats the
        // first one's title.
        jk.restoreSubscribe();
        assertTrue(!code.equals(errorShown()));
        jk.subscribe();
        assertEquals(code, errorShown());
    }
}
