/*
 * Starts each ID-app request screen where no ID app package is installed and reads the result it
 * finishes with. finished() runs the full setup lifecycle and requires RESULT_OK, so each answer
 * is carried in the extras rather than the result code. The OpenID check is only created, because
 * it finishes in onCreate when its ID extra is missing, and that refusal also leaves an error code
 * on the RpCookieAuthManager singleton.
 */
package com.ixvano.android.openidconnectsdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The requests made of the ID app end with each screen's own answer when the ID app is not
 * installed, and a request that lacks its ID is refused before the ID app is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class IdAppRequestActivitiesTest {

    /**
     * Runs create, start and resume, asserts that the screen finished with RESULT_OK, and returns
     * its result Intent for the extra checks.
     */
    private static Intent finished(Class<? extends Activity> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void securityCodeWithoutIdApp_endsNotInstalled() {
        Intent result = finished(StartAuthSecurityCodeActivity.class,
                new Intent().putExtra("SERVICE_KEY", "key").putExtra("ID", "user").putExtra("REQUEST_CODE", 3));
        // This screen puts its answer under result, while the OIDC screens below use errorCode.
        assertEquals(-10997, result.getIntExtra("result", 0));
    }

    @Test
    public void identificationWithoutIdApp_endsNotInstalled() {
        Intent result = finished(OIDCIdentificationActivity.class,
                new Intent().putExtra("SERVICE_KEY", "key").putExtra("authType", 0).putExtra("OpenID", "open-id"));
        assertEquals(-6000, result.getIntExtra("errorCode", 0));
        // openIDCheckResult must be 0, not the -1 default, so the screen writes it even when the
        // ID app is absent.
        assertEquals(0, result.getIntExtra("openIDCheckResult", -1));
    }

    @Test
    public void checks_notInstalledIsMappedAndAMissingIdIsRefused() {
        Intent dAccount = finished(OIDCCheckDAccountIDActivity.class,
                new Intent().putExtra("SERVICE_KEY", "key").putExtra("d_account_id_key", "account"));
        // The dAccount check reports the not-installed case as -1 in errorCode.
        assertEquals(-1, dAccount.getIntExtra("errorCode", 0));

        // Only create() runs: with no OpenID extra the screen finishes in onCreate, so it is not
        // taken through the later lifecycle steps.
        Activity openId = Robolectric.buildActivity(OIDCCheckOpenIDActivity.class,
                new Intent().putExtra("SERVICE_KEY", "key")).create().get();
        assertTrue(openId.isFinishing());
        assertEquals(-999, shadowOf(openId).getResultIntent().getIntExtra("errorCode", 0));
        // The refusal is also recorded on the RpCookieAuthManager singleton and read back with
        // getErrorCode.
        assertEquals(-906, RpCookieAuthManager.getInstance(RuntimeEnvironment.getApplication()).getErrorCode());
    }
}
