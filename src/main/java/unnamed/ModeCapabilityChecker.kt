package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.PreferenceHelper

/**
 * Whether this device is on the model blacklist, and so starts in SAFE_MODE_BLACK_LIST; the
 * launch asks such a user once (Pref "blacklist_isread") whether to keep safe mode.
 */
object ModeCapabilityChecker {

    private const val KEY_BLACKLIST_READ = "blacklist_isread"

    val isSupported: Boolean
        get() = PipBlacklist().isBlacklistedModel()

    fun isCapable(): Boolean =
        isSupported && !PreferenceHelper(MyApplication.getInstance()).loadBoolean(KEY_BLACKLIST_READ, false)

    /** The launch question has been answered: it is not asked again. */
    fun clearMode() {
        PreferenceHelper(MyApplication.getInstance()).saveSync(KEY_BLACKLIST_READ, true)
    }
}
