package unnamed

import com.ixvano.android.danimeapp.MyApplication

/**
 * Switches the operating mode: the new mode is saved and the app ends, so that the next start
 * loads it (OperatingModeHolder reads the mode once per process).
 */
object SafeModeSwitcher {

    fun switchToSafeMode() = switchTo(OperatingMode.SAFE_MODE_USER)

    fun switchToNormalMode() = switchTo(OperatingMode.NORMAL)

    private fun switchTo(mode: OperatingMode) {
        OperatingModeHolder.setOperatingMode(mode)
        MyApplication.finishApplication()
    }
}
