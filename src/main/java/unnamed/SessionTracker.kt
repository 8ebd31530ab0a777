package unnamed

import com.google.firebase.analytics.FirebaseAnalytics
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log

/**
 * The app-open session of analytics. A launch arms it (start), the introduction's first page
 * disarms it (clear: the launch goes through the agreement first), and the store logs
 * "app_open" once for an armed launch, when it is first created (startSession) or resumed.
 */
class SessionTracker {

    fun initialize() {
        armed = false
    }

    fun start() {
        armed = true
    }

    fun resume() = startSession()

    companion object {
        @Volatile
        private var armed = false

        @JvmStatic
        fun clear() {
            armed = false
        }

        @JvmStatic
        @Synchronized
        fun startSession() {
            if (!armed) {
                return
            }
            armed = false
            Log.v("session start")
            FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent(FirebaseAnalytics.Event.APP_OPEN, null)
        }
    }
}
