/*
 * Collector wrapper that forwards each emitted value downstream while the stored coroutine context
 * is installed around the call.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * Emits each value to [downstream] with [context] installed.
 */
class ContextPreservingFlow(
    private val downstream: FlowCollector<Any?>,
    context: CoroutineContext
) : FlowCollector<Any?> {

    private val context = context
    /**
     * Counted once at construction and reused on every emit.
     */
    private val threadElementCount = countThreadElements(context)

    override suspend fun emit(value: Any?) {
        withContextPreserved(context, value, threadElementCount) {
            downstream.emit(value)
        }
    }
}
