/*
 * Cancellation callback that releases its job when cancellation fires; invoke adapts it to a
 * one-argument function by casting the argument to the cause.
 */
package unnamed;

import kotlin.Unit;

public final class DisposeOnCancel extends CancellationCallback {
    public final Releasable job;

    public DisposeOnCancel(Releasable job) {
        this.job = job;
    }

    @Override
    public void onCancel(Throwable cause) {
        job.release();
    }

    @Override
    public Object invoke(Object obj) {
        onCancel((Throwable) obj);
        return Unit.INSTANCE;
    }

    @Override
    public String toString() {
        return "DisposeOnCancel[" + job + ']';
    }
}
