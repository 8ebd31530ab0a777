package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.ContextUtils
import com.ixvano.android.danimeapp.util.PreferenceHelper

/**
 * Compares this build with the last one that started (Pref "lastBuildVersion", kept across a
 * data reset): a first start is CLEAN, a newer build is UPDATE.
 */
class MigrationChecker {

    enum class Result { CLEAN, UPDATE, NONE }

    private val helper = PreferenceHelper(MyApplication.getInstance())
    private val currentVersion = ContextUtils.getVersionCode(MyApplication.getInstance())

    fun check(): Result {
        val last = helper.loadLong(KEY_LAST_BUILD_VERSION, Long.MIN_VALUE)
        return when {
            last == Long.MIN_VALUE -> Result.CLEAN
            last < currentVersion -> Result.UPDATE
            else -> Result.NONE
        }
    }

    /** The migration is done: this build is recorded as the last one. */
    fun complete() {
        helper.saveSync(KEY_LAST_BUILD_VERSION, currentVersion)
    }

    private companion object {
        const val KEY_LAST_BUILD_VERSION = "lastBuildVersion"
    }
}
