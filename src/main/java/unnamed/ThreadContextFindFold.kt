/*
 * Fold step returning the first thread-context element met; once the state is non-null it passes
 * through unchanged.
 */
package unnamed

import kotlin.coroutines.CoroutineContext.Element

object ThreadContextFindFold : (Any?, Element) -> ThreadContextElement? {
    override operator fun invoke(state: Any?, element: Element): ThreadContextElement? {
        var result = state
        if (result != null) return result as ThreadContextElement
        return element as? ThreadContextElement
    }
}
