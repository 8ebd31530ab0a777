package unnamed

import android.os.Handler
import android.os.Looper

/**
 * Hands work to the main (UI) thread. Every form queues the work on the main looper, also when
 * called on the main thread, so it runs after the caller's current step, in the order submitted.
 */
object MainThreadRunner {

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun post(action: Runnable) {
        handler.post(action)
    }

    @JvmStatic
    fun run(action: Runnable) = post(action)

    @JvmStatic
    fun execute(action: Runnable) = post(action)

    @JvmStatic
    fun runOnUiThread(action: Runnable) = post(action)

    @JvmStatic
    fun runOnMainThread(action: Runnable) = post(action)
}

/** Queues the work on the main thread: the same as [MainThreadRunner.post]. */
fun runOnMainThread(action: Runnable) = MainThreadRunner.post(action)
