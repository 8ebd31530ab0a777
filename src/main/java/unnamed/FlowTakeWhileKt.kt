@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.flow.internal.AbortFlowException

/**
 * Skips values while [predicate] holds; the first value that fails it and every value
 * after it are passed on to the collector.
 */
public fun <T> Collectable<T>.takeWhileFlagged(predicate: suspend (T) -> Boolean): Collectable<T> = object : Collectable<T> {
    // A new flag is made on every collect, so each collection starts skipping afresh.
    override suspend fun collect(collector: Collector<T>) {
        val flag = Gi0() // set once the predicate has failed, after which every value is passed on
        this@takeWhileFlagged.collect(TakeWhileCollector(flag, collector, predicate))
    }
}

/*
 * Passes values on while [predicate] holds and stops collecting the upstream flow
 * at the first value that fails it.
 */
public fun <T> Collectable<T>.takeWhileAbortable(predicate: suspend (T) -> Boolean): Collectable<T> = object : Collectable<T> {
    override suspend fun collect(collector: Collector<T>) {
        // One collector per collect call gives each collection its own abort owner.
        val abortCollector = AbortOnFalseCollector(predicate, collector)
        try {
            this@takeWhileAbortable.collect(abortCollector)
        } catch (e: AbortFlowException) {
            // checkOwnership rethrows an abort raised by another owner, such as a nested operator.
            // Only this collector's abort ends collection quietly.
            e.checkOwnership(owner = abortCollector)
        }
    }
}
