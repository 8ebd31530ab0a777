package unnamed

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Collects this flow into [collector] and returns the exception thrown by the
 * upstream, or `null` when it completed normally. Exceptions thrown by the
 * downstream are rethrown.
 */
public suspend fun Collectable.collectCatching(
    collector: Collector<Any?>
): Throwable? {
    // Holds whatever exception the downstream collector threw, so it can be told apart from one
    // thrown by the upstream.
    val exceptionBox = Box()
    var cause: Throwable? = null
    try {
        collect(ExceptionTrackingCollector(collector, exceptionBox))
    } catch (e: Throwable) {
        cause = e
    }

    val t = exceptionBox.value as Throwable? // throwable from trackingCollector

    if (cause == null) {
        return null
    } else if (cause.isSameCause(t) || cause.isCancellationCause(coroutineContext)) {
        throw cause
    } else if (t == null) {
        // Only the upstream failed, so its exception is handed back to the caller instead of being
        // thrown.
        return cause
    } else if (cause is CancellationException) {
        // We are cancelled, but the downstream has blown up while we were
        // trying to cancel.
        t.addSuppressed(cause)
        throw t
    } else {
        // Exception from the downstream while upstream threw exception
        cause.addSuppressed(t)
        throw cause
    }
}

/**
 * Returns a flow that passes the exception thrown by this flow's upstream
 * to [handler].
 */
public fun Collectable.catchFlow(handler: ErrorHandler): Collectable =
    CatchingFlow(this, handler)

/**
 * Whether [cause] is this exception.
 */
private fun Throwable.isSameCause(cause: Throwable?): Boolean =
    cause != null && cause == this

private fun Throwable.isCancellationCause(context: CoroutineContext): Boolean = context[Job]?.let {
    // Job context was cancelled
    return if (it.isCancelled) {
        // Only this job's own cancellation exception counts; any other exception during
        // cancellation is not treated as cancellation.
        isSameCause(it.getCancellationException())
    } else false

} ?: false
