/*
 * Holds the operating mode for the process. It is chosen once, in the companion's init, from the
 * stored preference or from a default. setOperatingMode only writes the preference and leaves
 * currentMode as it is, so a new mode takes effect the next time the companion initializes.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.PreferenceHelper

abstract class OperatingModeHolder {

    companion object {

        private lateinit var currentMode: OperatingMode

        init {
            PreferenceHelper(MyApplication.getInstance()).run {
                var mode = if (contains("operating_mode")) {
                    val storedValue = loadInt("operating_mode")
                    // A stored value greater than SAFE_MODE_BLACK_LIST's value is replaced by
                    // SAFE_MODE_USER.
                    if (storedValue <= OperatingMode.SAFE_MODE_BLACK_LIST.value()) storedValue else OperatingMode.SAFE_MODE_USER.value()
                } else if (ModeCapabilityChecker.isSupported) {
                    OperatingMode.SAFE_MODE_BLACK_LIST.value()
                } else {
                    OperatingMode.NORMAL.value()
                }

                currentMode = OperatingMode.fromValue(mode)
                // Writes the chosen value back, so a first-run default or a replaced value is what
                // the next start reads.
                save("operating_mode",mode)

                Log.v("load OperatingMode from preference = $currentMode")
            }
        }

        fun getCurrentMode() = currentMode
        /** True while a safe mode runs: what the callers of this name ask. */
        fun isModeReserved() = isSafeModeActive()

        fun isSafeModeActive() = OperatingMode.isSafeMode(currentMode)

        fun setOperatingMode(mode: OperatingMode){
            // saveSync writes the preference synchronously.
            PreferenceHelper(MyApplication.getInstance()).saveSync("operating_mode",mode.value())
            Log.v(" reserve next OperatingMode = $mode")
        }
    }
}
