/*
 * A ChannelFlow over upstream whose collect can bypass the channel. When capacity is -3 and
 * merging the context changes nothing, flowCollect runs directly in the caller; when only the
 * interceptor matches, it runs in the merged context without redispatch; otherwise ChannelFlow's
 * own collect is used.
 */
package unnamed

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

abstract class BookVolumeFlow(
    val upstream: Collectable<Any?>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<Any?>(context, capacity, onBufferOverflow) {
    override suspend fun collect(collector: Collector<Any?>) {
        // Capacity -3: collect directly when the merged context allows it
        if (capacity == -3) {
            val collectContext = coroutineContext
            val newContext = mergeContexts(collectContext, context)
            if (newContext == collectContext) {
                flowCollect(collector)
                return
            }
            // Only the interceptor has to match here, so collection switches to newContext
            // undispatched, with the collector wrapped against the caller's context.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor]) {
                collectWithContext(collector, newContext)
                return
            }
        }
        super.collect(collector)
    }

    /**
     * As a channel producer, items reach the scope through a ProducerCollector.
     */
    override suspend fun collectTo(scope: ProducerScope<Any?>) = flowCollect(ProducerCollector(scope))

    suspend fun collectWithContext(collector: Collector<Any?>, context: CoroutineContext) {
        withContextUndispatched(context, wrapCollector(collector, coroutineContext)) { flowCollect(it) }
    }

    abstract suspend fun flowCollect(collector: Collector<Any?>)

    override fun toString(): String = "$upstream -> ${super.toString()}"
}
