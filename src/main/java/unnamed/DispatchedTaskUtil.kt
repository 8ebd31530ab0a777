/*
 * Resumes a dispatched coroutine task according to a numeric resume mode. dispatchResume either
 * hands the task to its continuation's dispatcher, or runs it in the thread-local event loop when
 * no dispatch is needed, or resumes the continuation in place. resumeContinuation turns the task's
 * taken state into a Result. In undispatched mode it installs the continuation's thread context
 * around the resume and restores it afterwards.
 */
package unnamed

import kotlin.coroutines.Continuation

object DispatchedTaskUtil {

    @JvmStatic
    fun DispatchedTask<Any>.dispatchResume(mode: Int /* MODE_* */) {
        val continuation = this.delegate

        // mode 4 resumes without dispatching
        val undispatched = (mode == 4)
        // Dispatch happens only when the requested mode and the task's own resumeMode agree on
        // cancellability. For example, mode 1 with resumeMode 2 are both cancellable, so the task
        // is dispatched, while mode 0 with resumeMode 1 resumes in place.
        if ( undispatched == false && continuation is DispatchedContinuation && isCancellableMode(mode) == isCancellableMode(resumeMode)) {
            // dispatch directly
            val dispatcher = continuation.dispatcher
            val context = continuation.context
            if (dispatcher.isDispatchNeeded(context)) {
                dispatcher.dispatch(context, this)
            } else {
                // No dispatch is needed, so the task still runs through the event loop instead of
                // being resumed directly.
                resumeInEventLoop(this)
            }
        } else {
            // resume in place without going through the dispatcher
            resumeContinuation(this, continuation, undispatched)
        }
    }

    /**
     * Whether the mode is one of the cancellable modes (1 or 2).
     */
    @JvmStatic
    fun isCancellableMode(mode: Int /* MODE_* */) = mode == 1 || mode == 2

    /**
     * Performs the same mode == 4 test that dispatchResume does inline.
     */
    @JvmStatic
    fun isUndispatchedMode(mode: Int /* MODE_* */) = mode == 4

    @JvmStatic
    fun resumeContinuation(task: DispatchedTask<Any>, delegate: Continuation<Any>, undispatched: Boolean) {
        // The state is taken once, and that single value feeds both the exception check and the
        // success value.
        val state = task.takeState()
        val cause = task.getExceptionalResult(state)
        val result = when {
            cause != null -> Result.failure(cause)
            else -> Result.success(task.getSuccessfulResult(state))
        }

        if (undispatched) {
            // The undispatched path needs the inner continuation and countOrElement of a
            // DispatchedContinuation.
            val dispatched = delegate as DispatchedContinuation
            val continuation = dispatched.continuation
            val countOrElement = dispatched.countOrElement
            // resume with the continuation's thread context installed
            val context = continuation.context
            val oldValue = updateThreadContext(context, countOrElement)
            // Completion bookkeeping happens only when updateThreadContext returned a real
            // previous value rather than the NO_THREAD_ELEMENTS marker.
            val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                continuation.updateUndispatchedCompletion(context, oldValue)
            } else {
                null
            }
            try {
                dispatched.continuation.resumeWith(result)
            } finally {
                // This runs in finally, so the context is restored even if resumeWith throws. It
                // is skipped only when a completion exists and clearThreadContext returns false.
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(context, oldValue)
                }
            }
        } else {
            delegate.resumeWith(result)
        }
    }

    @JvmStatic
    fun resumeInEventLoop(task: DispatchedTask<Any>) {
        val eventLoop = ThreadLocalEventLoop.eventLoop
        // An active unconfined loop takes the task as an event
        if (eventLoop.isUnconfinedLoopActive) {
            eventLoop.dispatchUnconfined(task)
        } else {
            // Otherwise run it here inside the event loop
            eventLoop.incrementUseCount(true)
            try {
                // Passing true sends the resume through the thread-context branch of
                // resumeContinuation.
                resumeContinuation(task, task.delegate, true)
                // process pending unconfined events
                while (eventLoop.processUnconfinedEvent()) { /* ignore result */ }
            } catch (e: Throwable) {
                // A throwable from the resume or from event processing goes to the task's handler
                // instead of propagating.
                task.handleFatalException(e, null)
            } finally {
                // Balances the increment made before the try, whatever the outcome.
                eventLoop.decrementUseCount(true)
            }
        }
    }

}
