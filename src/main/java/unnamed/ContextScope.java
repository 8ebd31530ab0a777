/*
 * Holds a CoroutineContext given at construction and returns it unchanged, also in toString.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class ContextScope implements CoroutineScopeOwner {

    public final CoroutineContext context;

    public ContextScope(CoroutineContext context) {
        this.context = context;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.context;
    }

    /**
     * Prints the context's own toString inside the parentheses, or "null" if none was given.
     */
    public String toString() {
        return "CoroutineScope(coroutineContext=" + getCoroutineContext() + ')';
    }
}
