/*
 * Hosts each introduction fragment in a bare activity and checks its text. The licence page's two
 * links call back into the host. The overlay page's message carries an image span where its star
 * sits. show attaches a fragment and drains the main looper before the test reads any view. tap
 * fires the first clickable span in a link's text.
 */
package com.ixvano.android.danimeapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.component.CenterAlignedImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The introduction's licence page and overlay permission page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IntroductionPagesTest {

    /**
     * Records which listener callback ran, by label and in call order, so a test can check both
     * which link fired and the order of the taps.
     */
    public static class Host extends FragmentActivity implements LicenseAgreementFragment.Listener {
        final List<String> opened = new ArrayList<>();

        @Override
        public void onClickedSoftwareAgreement() {
            opened.add("policy");
        }

        @Override
        public void onClickedLicenseDetail() {
            opened.add("terms");
        }
    }

    private static Host show(Fragment page) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow adds the page synchronously. Idling the main looper then runs any work posted
        // during setup before views are read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static void tap(TextView link) {
        // Assumes the text is a Spanned holding at least one ClickableSpan. Plain text throws
        // ClassCastException, and text with no span throws ArrayIndexOutOfBoundsException.
        Spanned text = (Spanned) link.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
    }

    @Test
    public void licenceLinksOpenTermsAndPolicy() {
        Host host = show(new LicenseAgreementFragment());
        tap(host.findViewById(R.id.textView_terms_link));
        tap(host.findViewById(R.id.textView_privacy_policy_link));
        // The expected order, terms then policy, follows the tap order above, not the order the
        // callbacks are declared in.
        assertEquals(List.of("terms", "policy"), host.opened);
    }

    @Test
    public void overlayMessageShowsTheIconInPlaceOfTheStar() {
        Host host = show(new OverlayPermissionIntroductionFragment());
        TextView message = host.findViewById(R.id.textView_message);
        Spanned text = (Spanned) message.getText();
        int star = text.toString().indexOf('★');
        assertTrue(star >= 0);
        // Exactly one CenterAlignedImageSpan must cover the single star character, and the format
        // placeholder must have been substituted, not left in the text.
        assertEquals(1, text.getSpans(star, star + 1, CenterAlignedImageSpan.class).length);
        assertFalse(text.toString().contains("%1$s"));
    }
}
