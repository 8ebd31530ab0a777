package unnamed

import kotlin.coroutines.coroutineContext

/**
 * Hands [doCollect] a wrapper of the collector bound to the current context and releases it afterwards.
 */
public abstract class AbstractFlow<T : Any?> : Collectable<T> {
    override suspend fun collect(collector: Collector<T>) {
        // The wrapper is bound to the collecting coroutine's context.
        val safeCollector = ContextCheckingCollector(collector, coroutineContext)
        try {
            doCollect(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }
    public abstract suspend fun doCollect(collector: Collector<T>)
}
