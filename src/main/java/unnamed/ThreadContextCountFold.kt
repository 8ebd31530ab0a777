/*
 * Fold step: 0 becomes the first thread-context element, a held element becomes 2, and counts then
 * rise by one.
 */
package unnamed

import kotlin.coroutines.CoroutineContext.Element

object ThreadContextCountFold : (Any?, Element) -> Any? {
    override operator fun invoke(state: Any?, element: Element): Any? {
        if (element !is ThreadContextElement) return state
        val count = state as? Int ?: 1
        return if (count == 0) element else count + 1
    }
}
