/*
 * Keeps weak references to listeners and confines all list access to one single-thread executor.
 * Callers block until their task finishes. Cleared references are purged on every register and
 * every snapshot, and a snapshot returns strong references to the listeners still alive.
 */
package unnamed

import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class WeakListenerRegistry {
    private val listeners: MutableList<WeakReference<Any>> = mutableListOf()
    private val executor = Executors.newSingleThreadExecutor()

    fun register(element: Any) {
        // get() blocks the caller until the add completes, and rethrows any failure wrapped in
        // ExecutionException.
        executor.submit {
            addListenerRef(element)
        }.get()
    }
    private fun addListenerRef(listener: Any) {
        purgeCleared()
        // Duplicates are not checked, so a listener registered twice appears twice in snapshots.
        listeners.add(WeakReference(listener))
    }

    fun snapshotListeners(): List<Any> {
        var result: List<Any> = emptyList()
        executor.submit {
            // The value written on the executor thread is visible here because Future.get waits
            // for the task to complete.
            result = collectAlive()
        }.get()
        return result
    }
    private fun isCleared(r: WeakReference<*>): Boolean = r.get() == null

    private fun collectAlive(): List<Any> {
        purgeCleared()
        // The result is a fresh list, so callers can iterate it outside the executor.
        val alive = ArrayList<Any>()
        listeners.forEach { ref ->
            val target = ref.get()
            if (target != null) {
                alive.add(target)
            }
        }
        return alive
    }
    private fun purgeCleared() {
        listeners.removeAll { isCleared(it) }
    }
}
