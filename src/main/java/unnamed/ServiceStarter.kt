/*
 * Starts a service in the foreground and returns false only when the system refuses the start on
 * Android 12 or later.
 */
package unnamed

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.os.Build
import com.ixvano.android.danimeapp.log.Log

class ServiceStarter {
    fun startForegroundSafely(context: Context, intent: Intent) : Boolean {
        // When an operating mode is reserved, nothing is started, but true is still returned.
        if (OperatingModeHolder.isModeReserved()) {
            return true
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                context.startForegroundService(intent)
            } catch (e: ForegroundServiceStartNotAllowedException) {
                Log.e("failed to start foreground service")
                return false
            }
        } else {
            context.startForegroundService(intent)
        }

        return true
    }
}
