package unnamed

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Runs tasks one after another on a background thread of its own, which ends when it has been idle
 * for a while; [run] runs a single task on a shared background pool.
 */
class TaskRunner {
    private val executor = ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply {
        allowCoreThreadTimeOut(true)
    }

    fun execute(task: () -> Unit) {
        executor.execute(task)
    }

    companion object {
        private val shared = Executors.newCachedThreadPool()

        @JvmStatic
        fun run(task: () -> Unit) {
            shared.execute(task)
        }
    }
}
