package unnamed

import android.os.Looper
import com.ixvano.android.danimeapp.log.Log

/** Notes in the log when an analytics report is made off the main thread. */
object MainThreadDispatcher {
    fun dispatch() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.v("analytics call on " + Thread.currentThread().name)
        }
    }
}
