package unnamed

suspend fun <T> collectUnit2(collector: BookVolumeCollector<T>, source: FlowSource<T>) {
    collectInternal(collector, source, true)
}

/**
 * Emits every element of [source] to [collector]. When [closeSource] is set, [source] and the
 * failure, if any, are passed to [CoroutineUtils.handleCoroutineException] once iteration ends.
 */
private suspend fun <T> collectInternal(
    collector: BookVolumeCollector<T>,
    source: FlowSource<T>,
    closeSource: Boolean
) {
    FlowCollectUtils.checkCollector(collector)
    // Holds the failure for the finally block; stays null on normal completion.
    var throwable: Throwable? = null
    try {
        val iterator = source.iterator()
        while (iterator.hasNext()) {
            collector.emit(iterator.next())
        }
    } catch (e: Throwable) {
        throwable = e
        // Rethrown after recording so callers still see the original failure.
        throw e
    } finally {
        // Source is handed off even when iteration or emit fails.
        if (closeSource) {
            CoroutineUtils.handleCoroutineException(source, throwable)
        }
    }
}
