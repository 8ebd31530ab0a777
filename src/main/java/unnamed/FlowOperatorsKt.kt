/*
 * Helpers for the flow operators: running an error handler that chains causes, rethrowing an
 * aborting collector's stored exception, and wrapping a source in the catch and on-start
 * operators.
 */
package unnamed

internal suspend fun Collector<*>.resumeCatch(action: ErrorHandler, cause: Throwable?) {
    this.catch(action, cause)
}

internal fun Collector<*>.unwrapAndThrow() {
    if (this is AbortFlowCollector<*>) {
        throw this.exception
    }
}

/**
 * Runs the handler; if it fails, the original cause is attached to the new failure.
 */
private suspend fun Collector<*>.catch(action: ErrorHandler, cause: Throwable?) {
    try {
        action(this, cause)
    } catch (e: Throwable) {
        // This is skipped when there is no cause or when the handler rethrew that same cause.
        if (cause !== null && cause != e) e.addSuppressedSafely(cause)
        throw e
    }
}

internal fun <T> Collectable<T>.catchFlow(action: ErrorHandler): Collectable<T> =
    CatchFlow(this, action)

internal fun <T> Collectable<T>.onStartFlow(action: suspend Collector<T>.() -> Unit): Collectable<T> =
    StartFlow(action, this)
