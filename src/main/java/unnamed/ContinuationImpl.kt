/*
 * Coroutine continuation base that caches its intercepted form: intercepted() asks the context's
 * interceptor once and stores the result, and releaseIntercepted() hands that wrapper back before
 * marking the slot with CompletedContinuation.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

abstract class ContinuationImpl(
    completion: Continuation<Any?>?,
    private val _context: CoroutineContext?,
) : BaseContinuation(completion) {
    constructor(completion: Continuation<Any?>?) : this(completion, completion?.context)

    override val context: CoroutineContext
        get() = _context!!

    @Transient
    private var intercepted: Continuation<Any?>? = null

    public fun intercepted(): Continuation<Any?> =
        intercepted
            ?: (context[ContinuationInterceptor]?.interceptContinuation(this) ?: this)
                .also { intercepted = it }

    override fun releaseIntercepted() {
        val intercepted = intercepted
        if (intercepted != null && intercepted !== this) {
            context[ContinuationInterceptor]!!.releaseInterceptedContinuation(intercepted)
        }
        this.intercepted = CompletedContinuation
    }
}
