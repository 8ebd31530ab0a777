/*
 * Coroutine whose block is wrapped into a continuation when it is built. The block is started
 * cancellably from onStart, not from the constructor.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ScopedCoroutine extends CoroutineBase {
    public final Resumable scope;

    public ScopedCoroutine(CoroutineContext coroutineContext, Function2 function2) {
        super(coroutineContext, false);
        this.scope = ContinuationWrapper.create(function2, this, this);
    }

    @Override
    public void onStart() {
        CoroutineStarter.startCancellable(this.scope, this);
    }
}
