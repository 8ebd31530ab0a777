package unnamed

import android.os.Build

// Checks whether the device is running Android 15 (API level 35) or later.
abstract class Android15Check {
    companion object {

        /**
         * Read once when the class loads, since the SDK level cannot change at runtime.
         */
        @JvmField
        val android15OrLater = Build.VERSION.SDK_INT >= 35

        @JvmStatic
        fun isAndroid15OrLater(): Boolean = android15OrLater
    }


}
