package unnamed

/**
 * Wrapper around the [Collector] passed into the [collectCatching] method.
 * Tracks exceptions being thrown by the downstream in the passed [box].
 */
class ExceptionTrackingCollector(
    private val collector: Collector<Any?>,
    private val box: Box
) : Collector<Any?> {
    override suspend fun emit(value: Any) {
        try {
            collector.emit(value)
        } catch (e: Throwable) {
            // Records the downstream's exception for collectCatching, then rethrows the same
            // instance.
            box.value = e
            throw e
        }
    }
}
