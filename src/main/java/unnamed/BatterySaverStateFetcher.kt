/*
 * Reports whether the device's battery saver is on by reading PowerManager.isPowerSaveMode through
 * the application context, with fetch wrapping that read in fetchSafely.
 */
package unnamed

import android.content.Context
import android.os.PowerManager
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log

class BatterySaverStateFetcher : BaseStateFetcher() {

    fun fetch(): Boolean? {
        return fetchSafely { fetchPowerSaveMode() }
    }

    companion object {

        private fun fetchPowerSaveMode(): Boolean {
            val manager = MyApplication.getInstance().getSystemService(Context.POWER_SERVICE) as PowerManager
            Log.v("BatterySaverStateFetcher fetch：" + manager.isPowerSaveMode)
            // isPowerSaveMode is read again here, not reused from the log line.
            return manager.isPowerSaveMode
        }
    }
}
