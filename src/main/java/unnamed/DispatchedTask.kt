/*
 * Runs one dispatched resumption of a coroutine continuation: run installs the continuation's
 * thread context, takes the pending state from the subclass, and resumes the continuation with a
 * value, an exception or a cancellation. Subclasses supply delegate, takeState and onCancellation.
 * Any error from that machinery, and any error from the task context's afterTask, is merged and
 * passed to handleFatalException instead of escaping run.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal abstract class DispatchedTask<in T>(
    @JvmField public var resumeMode: Int
) : TaskBase() {

    internal abstract val delegate: Continuation<T>

    /**
     * Called exactly once per run, before the result is examined.
     */
    internal abstract fun takeState(): Any?

    internal open fun getSuccessfulResult(state: Any?): T =
        state as T

    /**
     * Only a CompletedExceptionally state yields a cause; any other state counts as success and is
     * cast by getSuccessfulResult.
     */
    internal open fun getExceptionalResult(state: Any?): Throwable? =
        (state as? CompletedExceptionally)?.cause

    public override fun run() {
        val taskContext = this.taskContext
        var fatalException: Throwable? = null
        try {
            val delegate = delegate as DispatchedContinuation<T>
            val continuation = delegate.continuation
            val continuationContext = continuation.context
            // The returned old value is what restoreThreadContext needs in the finally block to
            // undo this change.
            val oldValue = updateThreadContext(continuationContext, delegate.countOrElement)
            val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                continuation.updateUndispatchedCompletion(continuationContext, oldValue)
            } else {
                null
            }
            try {
                val context = continuation.context
                val state = takeState()
                val exception = getExceptionalResult(state)
                // The job is looked up only for a successful state in a cancellable mode, so an
                // exceptional state is delivered as-is even if the job was cancelled.
                val job = if (exception == null && resumeMode.isCancellableMode) context[Job] else null
                // An inactive job means the coroutine was cancelled meanwhile: the state is handed
                // to onCancellation and the continuation receives the cancellation exception
                // instead of the value.
                if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    onCancellation(state, cause)
                    continuation.resumeWithException(cause)
                } else {
                    if (exception != null) {
                        continuation.resumeWithException(exception)
                    } else {
                        continuation.resume(getSuccessfulResult(state))
                    }
                }
            } finally {
                // the thread context is restored here unless an undispatched coroutine still holds it
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(continuationContext, oldValue)
                }
            }
        } catch (e: Throwable) {
            fatalException = e
        } finally {
            // afterTask runs even when resumption failed; runCatching keeps its own failure so
            // both can be reported together.
            val result = runCatching { taskContext.afterTask() }
            handleFatalException(fatalException, result.exceptionOrNull())
        }
    }

    internal abstract fun onCancellation(state: Any?, cause: Throwable?)

    internal fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        // Example: run failed with A and afterTask failed with B, so B is attached to A as
        // suppressed and A becomes the cause; with only B, B is the cause, which is why cause
        // cannot be null below.
        if (exception === null && finallyException === null) return
        if (exception !== null && finallyException !== null) {
            exception.addSuppressed(finallyException)
        }
        val cause = exception ?: finallyException

        val reason = "Fatal exception in coroutines machinery for $this. " +
        "Please read KDoc to 'handleFatalException' method and report this incident to maintainers"
        handleCoroutineException(this.delegate.context, CoroutinesInternalError(reason, cause!!))
    }
}
