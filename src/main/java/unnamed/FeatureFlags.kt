package unnamed

import android.content.pm.ApplicationInfo
import com.ixvano.android.danimeapp.MyApplication

/**
 * Developer features: on only in a debuggable build of the app (Settings shows the server address
 * option then).
 */
class FeatureFlags private constructor() {

    fun isEnabled(): Boolean =
        (MyApplication.getInstance().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    companion object {
        @JvmField
        val instance = FeatureFlags()
    }
}
