package unnamed;

/**
 * A unit of work taken from a queue by a WorkerThread; it can be cancelled before or while it runs.
 */
public abstract class Task2 implements CancelToken {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Called on the worker thread when running the task threw. */
    public void onError(Throwable e) {
    }
}
