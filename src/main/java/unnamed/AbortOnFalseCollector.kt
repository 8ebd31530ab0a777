/*
 * Forwards values downstream while the predicate holds; the first failing value throws an
 * AbortFlowException that names this collector as its owner.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.flow.internal.AbortFlowException

class AbortOnFalseCollector<T>(
    private val predicate: suspend (T) -> Boolean,
    private val downstream: Collector<T>,
) : Collector<T> {

    override suspend fun emit(value: T) {
        if (predicate(value))
            return downstream.emit(value)
        else
            throw AbortFlowException(this)
    }
}
