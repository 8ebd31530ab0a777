package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Channel flow that collects its upstream flow directly into the given collector.
 */
class CollectingChannelFlow<T>(
    upstream: BookVolumeFlow<T>,
    context: CoroutineContext = EmptyCoroutineContext,
    // -3: no explicit capacity requested
    capacity: Int = -3,
    onBufferOverflow: OverflowStrategy = OverflowStrategy.SUSPEND
) : UpstreamChannelFlow<T>(upstream, context, capacity, onBufferOverflow) {
    /**
     * Keeps the same upstream so a new context, capacity or overflow strategy leaves the source
     * unchanged.
     */
    override fun create2(context: CoroutineContext, capacity: Int, onBufferOverflow: OverflowStrategy): BufferedChannelFlow<T> =
        CollectingChannelFlow(upstream, context, capacity, onBufferOverflow)

    /**
     * Upstream is forwarded straight to the collector with no buffering at this level.
     */
    override suspend fun flowCollect(collector: BookVolumeCollector<T>) {
        upstream.collect(collector)
    }

}
