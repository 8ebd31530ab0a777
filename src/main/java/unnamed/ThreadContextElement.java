/*
 * Coroutine context element whose update hook returns a value that is later handed back to
 * restoreThreadContext.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public interface ThreadContextElement extends CoroutineContext.Element {
    Object updateThreadContext(CoroutineContext context);

    void restoreThreadContext(CoroutineContext context, Object old);
}
