/*
 * Connects a job node to a parent: cancellation causes go to the job's onChildCancelled, and
 * completion reports the job to the stored ResultCallback.
 */
package unnamed;

import kotlin.Unit;

public final class ChildHandleNode extends CancellingJobNode implements ChildHandle {

    public final ResultCallback parentJob;

    public ChildHandleNode(ResultCallback resultCallback) {
        this.parentJob = resultCallback;
    }

    @Override
    public boolean childCancelled(Throwable cause) {
        return getJob().onChildCancelled(cause);
    }

    @Override
    public ParentContext getParent() {
        return getJob();
    }

    /**
     * Adapts the one-argument function call to handle and returns Unit.
     */
    @Override
    public Object invoke(Object obj) {
        handle((Throwable) obj);
        return Unit.INSTANCE;
    }

    /**
     * The throwable is ignored; only getJob() is passed on.
     */
    @Override
    public void handle(Throwable th) {
        this.parentJob.onResult(getJob());
    }
}
