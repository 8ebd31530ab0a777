/*
 * Checks ReviewPrompter.shouldRequestReview against its PreferenceStore settings: the review
 * switch, a required install age, a recent playback error, and the state after onLaunchComplete.
 * Each assertion changes one condition from a passing case to show that this condition alone
 * blocks the review.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of when the player offers the in-app review after an episode. */
@RunWith(RobolectricTestRunner.class)
public class ReviewPrompterTest {

    @Test
    public void reviewNeedsSwitchAgeNoRecentErrorAndAnEpisodeWatchedToTheEnd() {
        Application app = RuntimeEnvironment.getApplication();
        // Install time is moved three days back through Robolectric's package-manager shadow;
        // three days passes an ACTIVATION_TIME_APP_REVIEW of 2 but not one of 4.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000;
        // Each new PreferenceStore writes to the same storage, and later changes still alter the
        // result, so the prompter reads these settings at each check.
        new PreferenceStore().putInt(PreferenceKey.ACTIVATION_TIME_APP_REVIEW, 2);
        ReviewPrompter prompter = new ReviewPrompter();
        new PreferenceStore().putBoolean(PreferenceKey.IS_APP_REVIEW_ENABLED, false);
        assertFalse(prompter.shouldRequestReview(700, 850, 1000));
        new PreferenceStore().putBoolean(PreferenceKey.IS_APP_REVIEW_ENABLED, true);
        assertTrue(prompter.shouldRequestReview(700, 850, 1000));
        // With the third argument at 1000, raising the first argument from 700 to 800 makes the
        // answer false.
        assertFalse(prompter.shouldRequestReview(800, 850, 1000));
        // Lowering the second argument from 850 to 790 also makes the answer false.
        assertFalse(prompter.shouldRequestReview(700, 790, 1000));

        new PreferenceStore().putInt(PreferenceKey.ACTIVATION_TIME_APP_REVIEW, 4);
        assertFalse(prompter.shouldRequestReview(700, 850, 1000));
        new PreferenceStore().putInt(PreferenceKey.ACTIVATION_TIME_APP_REVIEW, 2);

        // A playback error recorded just now blocks the review.
        prompter.recordPlaybackError();
        assertFalse(prompter.shouldRequestReview(700, 850, 1000));
        // The error is kept as playbackErrorDate in the app's default shared preferences;
        // backdating it to 2020 makes it old enough to allow the review again.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
        prefs.edit().putString("playbackErrorDate", "20200101000000").commit();
        assertTrue(prompter.shouldRequestReview(700, 850, 1000));
        // After onLaunchComplete, even the otherwise passing case is refused.
        prompter.onLaunchComplete(null);
        assertFalse(prompter.shouldRequestReview(700, 850, 1000));
    }
}
