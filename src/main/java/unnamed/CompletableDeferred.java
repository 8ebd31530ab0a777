/*
 * Job handle completed from item callbacks. A value completes it directly, while an error
 * completes it with a DeferredToken wrapping the throwable. awaitValue waits through
 * awaitCompletion and then calls the suspension probe.
 */
package unnamed;

public final class CompletableDeferred extends JobHandle implements ItemCallback {
    public CompletableDeferred(ParentJob parent) {
        super(true);
        initParent(parent);
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public Object awaitValue(Resumable continuation) {
        Object result = awaitCompletion(continuation);
        SuspendProbes.probeSuspended();
        return result;
    }

    @Override
    public Object getResult() {
        return getCompletedValue();
    }

    @Override
    public boolean handleError(Throwable th) {
        return tryComplete(new DeferredToken(th, false, 2, null));
    }

    @Override
    public boolean handleValue(Object obj) {
        return tryComplete(obj);
    }
}
