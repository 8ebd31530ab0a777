package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A remote config fetch (the Remote Config stand-in has no server and activates nothing)
 * exports what is active and keeps the values the app already had.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {
    @Test
    public void fetchWithNothingActivatedKeepsTheAppsValues() {
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceStore store = new PreferenceStore();
        store.putInt(PreferenceKey.PARALLEL_DOWNLOAD_BOOK_PAGE_COUNT, 4);
        store.putString(PreferenceKey.REMOTE_CONFIG_SETTINGS, "{parallelDownloadBookPageCount=4}");

        RemoteConfigManager.Companion.getInstance().fetchConfig();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("{}", store.getString(PreferenceKey.REMOTE_CONFIG_SETTINGS));
        assertEquals(4, RemoteConfigKeys.Companion.getInstance().getParallelDownloadBookPageCount());
        assertEquals("", RemoteConfigKeys.Companion.getInstance().getPipBlacklist());
    }
}
