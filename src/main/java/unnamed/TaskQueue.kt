package unnamed

import android.os.Handler
import android.os.Looper

/**
 * Runs posted tasks later on the main thread, in order; clear drops those that have not run yet.
 */
class TaskQueue {
    private val handler = Handler(Looper.getMainLooper())

    fun post(task: () -> Unit) {
        handler.post(task)
    }

    fun clear() {
        handler.removeCallbacksAndMessages(null)
    }
}
