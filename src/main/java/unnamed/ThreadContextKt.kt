package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element

internal val NO_THREAD_ELEMENTS = Label("NO_THREAD_ELEMENTS")

private val countAll: (Any?, Element) -> Any? = ThreadContextCountFold
private val findOne: (Any?, Element) -> Any? = ThreadContextFindFold

private val updateState: (Any?, Element) -> Any? = ThreadContextUpdateFold

/**
 * Restores the context of the current thread from [oldState], the value
 * previously returned by [prepareThreadContext].
 */
@PublishedApi
internal fun updateThreadContext(context: CoroutineContext, oldState: Any?) {
    // Identity check against the sentinel returned by prepareThreadContext when the context has no
    // thread elements.
    if (oldState === NO_THREAD_ELEMENTS) return // very fast path
    // A ThreadState restores several elements. Any other value came from the single element, which
    // is found again and handed that value back.
    when (oldState) {
        is ThreadState -> oldState.restore(context)
        else -> {
            (context.fold(null, findOne) as ThreadContextElement).restoreThreadContext(context, oldState)
        }
    }
}

/**
 * Thread-elements of a context: 0 when there are none, the element itself
 * when there is exactly one, otherwise their number.
 */
private fun countThreadElements(context: CoroutineContext): Any = context.fold(0, countAll)!!

/**
 * Prepares context of a current thread for the specified [context]; [state] is the
 * result of [countThreadElements], or null to count now. Returns:
 * - [NO_THREAD_ELEMENTS] -- thread-local elements are not present in the [context].
 * - [ThreadState] -- the [context] has several thread-local elements, all of them updated.
 * - otherwise the value returned by [ThreadContextElement.updateThreadContext] of the single element.
 */
@PublishedApi
internal fun prepareThreadContext(context: CoroutineContext, state: Any?): Any? {
    // Callers may pass a count computed earlier to skip the fold.
    val countOrElement = state ?: countThreadElements(context)
    return when {
        // A count of 0 means no thread elements, so the thread is left untouched.
        countOrElement === 0 -> NO_THREAD_ELEMENTS
        // An Int here is always at least 2. Each element updates the thread, and its old value is
        // recorded in ThreadState.
        countOrElement is Int -> context.fold(ThreadState(context, countOrElement), updateState)
        else -> (countOrElement as ThreadContextElement).updateThreadContext(context)
    }
}
