/*
 * Builds and intercepts continuations for a suspend block with a receiver.
 * createCoroutineUnintercepted first passes completion through probeCoroutineCreated. It then
 * either lets a BaseContinuation block create its own continuation or wraps a plain function in a
 * small state machine. intercept returns a ContinuationImpl's cached interceptor wrapper, or the
 * continuation unchanged.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@Suppress("UNCHECKED_CAST")
public object ContinuationWrapper {

    @JvmStatic
    public fun intercept(completion: Continuation<Any?>): Continuation<Any?> =
        (completion as? ContinuationImpl)?.intercepted() ?: completion

    @JvmStatic
    public fun createCoroutineUnintercepted(
        block: suspend Any?.() -> Any?,
        receiver: Any?,
        completion: Continuation<Any?>
    ) : Continuation<Any?> {
        val probeCompletion = probeCoroutineCreated(completion)
        // A block that is a BaseContinuation builds a fresh continuation bound to receiver; any
        // other function value is called in its Function2 form, with the continuation as the last
        // argument.
        return when (block) {
            is BaseContinuation ->
                block.create(receiver, probeCompletion)
            else -> {
                createCoroutineFromSuspendFunction(probeCompletion) {
                    (block as Function2<Any?, Continuation<Any?>, Any?>).invoke(receiver, it)
                }
            }
        }
    }

    private inline fun createCoroutineFromSuspendFunction(
        completion: Continuation<Any?>,
        crossinline block: (Continuation<Any?>) -> Any?
    ): Continuation<Any?> {
        val context = completion.context
        // label == 0 when coroutine is not started yet (initially) or label == 1 when it was
        return if (context === EmptyCoroutineContext)
            object : RestrictedBaseContinuation(completion as Continuation<Any?>) {
                private var label = 0

                override fun invokeSuspend(result: Any?): Any? =
                    when (label) {
                        // Label 0 is the first resume, which runs the block; if the block
                        // suspends, the next resume arrives with label 1 and its result is
                        // returned as is.
                        0 -> {
                            label = 1
                            result.throwOnFailure()
                            block(this) // run the block, may return or suspend
                        }
                        1 -> {
                            // Moving label to 2 before returning makes any further resume reach
                            // the error branch, so the wrapper completes at most once.
                            label = 2
                            result.throwOnFailure()
                            result // this is the result if the block had suspended
                        }
                        else -> error("This coroutine had already completed")
                    }
            }
        else
            object : ContinuationImpl(completion as Continuation<Any?>, context) {
                private var label = 0

                override fun invokeSuspend(result: Any?): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            result.throwOnFailure()
                            block(this) // run the block, may return or suspend
                        }
                        1 -> {
                            label = 2
                            result.throwOnFailure()
                            result // this is the result if the block had suspended
                        }
                        else -> error("This coroutine had already completed")
                    }
            }
    }
}
