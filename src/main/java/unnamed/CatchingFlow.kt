package unnamed

/**
 * Flow returned by [catchFlow]: hands the upstream's exception to [handler].
 */
class CatchingFlow(
    private val upstream: Collectable,
    private val handler: ErrorHandler
) : Collectable {

    override suspend fun collect(collector: Collector<Any?>) {
        val cause = upstream.collectCatching(collector)
        if (cause == null) return

        // Only reached when the upstream failed. The handler gets the downstream collector along
        // with the exception.
        handler.invoke(collector, cause)
    }
}
