package unnamed

import kotlin.coroutines.coroutineContext

@PublishedApi
internal class CatchFlow<out T>(
    private val upstream: Collectable<T>,
    private val catchAction: ErrorHandler
) : Collectable<T> {
    override suspend fun collect(collector: Collector<T>) {
        // On an upstream failure the handler sees the cause through a collector that throws it on emit.
        try {
            upstream.collect(collector)
        } catch (e: Throwable) {
            AbortFlowCollector(e).resumeCatch(catchAction, e)
            // The upstream failure is rethrown even when the handler returns normally, so the flow
            // still ends with that error.
            throw e
        }

        // On normal completion the handler runs with a null cause.
        val safeCollector = GuardedCollector(collector, coroutineContext)

        try {
            catchAction(safeCollector, null)
        } finally {
            // Runs even when the handler throws.
            safeCollector.releaseIntercepted()
        }
    }
}
