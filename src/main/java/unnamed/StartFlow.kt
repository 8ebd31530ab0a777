/*
 * Runs the start action on a guarded wrapper of the downstream collector, releases that wrapper,
 * then collects upstream directly, so the action's emissions come first.
 */
package unnamed

import kotlin.coroutines.coroutineContext

internal class StartFlow<out T>(
    private val action: suspend Collector<T>.() -> Unit,
    private val upstream: Collectable<T>
) : Collectable<T> {
    override suspend fun collect(collector: Collector<T>) {
        val safeCollector = GuardedCollector(collector, coroutineContext)

        try {
            safeCollector.action()

        } finally {
            safeCollector.releaseIntercepted()
        }
        
        upstream.collect(collector)
    }
}
