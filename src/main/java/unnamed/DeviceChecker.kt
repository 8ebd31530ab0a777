package unnamed

import com.ixvano.android.danimeapp.util.MiscUtils

/** Whether books may be downloaded on this device: not on a rooted (rogue) one. */
class DeviceChecker {
    fun isDeviceOk(): Boolean = !MiscUtils.isRooted()

    fun isValidDevice(): Boolean = isDeviceOk()
}
