package com.ixvano.android.danimeapp.presentation.settings;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.SignInRule;
import com.ixvano.android.danimeapp.activity.SettingsActivity;
import com.ixvano.android.danimeapp.activity.StoreActivity;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.OcspSupportHelper;
import unnamed.SdkAuthUrls;

/** G2: turning push on while signed out signs in through the sign-in SDK, against the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPushLoginTest {
    @Rule
    public final SignInRule signIn = new SignInRule();

    @Test
    public void pushOnWhileSignedOutSignsInAndSetsEachDomainsCookie() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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

        assertEquals(0, signIn.signIn(settings, false));
        String[] domains = new SdkAuthUrls().getDomainList().split(",");
        for (int i = 0; i < 200 && OcspSupportHelper.getInstance(app).verifyRpCookie(domains).isEmpty(); i++) {
            Thread.sleep(25);
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(domains.length, OcspSupportHelper.getInstance(app).verifyRpCookie(domains).size());
    }
}
