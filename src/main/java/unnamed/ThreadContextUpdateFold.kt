/*
 * Fold step that calls updateThreadContext on each thread-context element and records the element
 * and its result in the shared ThreadState.
 */
package unnamed

import kotlin.coroutines.CoroutineContext.Element

object ThreadContextUpdateFold : (Any?, Element) -> ThreadState {
    override operator fun invoke(state: Any?, element: Element): ThreadState {
        val threadState = state as ThreadState
        if (element is ThreadContextElement) {
            val mutationResult = element.updateThreadContext(threadState.context)
            threadState.update(element, mutationResult)
        }
        return threadState
    }
}
