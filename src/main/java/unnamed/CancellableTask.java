/*
 * Wraps a Runnable so an executor can run it, reset can cancel it and a CompletionListener hears
 * about completion, coordinating three atomic-array slots through compare-and-set loops instead of
 * locks. The future slot moves from null or a Future to one marker: FINISHED, CANCELLED or
 * INTERRUPTED. The listener slot moves to NOTIFIED or FINISHED. setFuture, run and reset may
 * arrive in any order, so a cancellation recorded before the future exists is applied when
 * setFuture finally runs.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Slot 0 holds the completion listener, slot 1 the future and slot 2 the running thread.
 */
public final class CancellableTask extends AtomicReferenceArray implements Runnable, Callable<Object>, Controller2 {

    /**
     * Private sentinel objects compared by identity, so they cannot be mistaken for a listener,
     * future or thread.
     */
    public static final Object NOTIFIED = new Object();
    public static final Object CANCELLED = new Object();
    public static final Object INTERRUPTED = new Object();
    public static final Object FINISHED = new Object();

    public final Runnable task;

    public CancellableTask(Runnable task, CompletionListener listener) {
        super(3);
        this.task = task;
        lazySet(0, listener);
    }

    public void setFuture(Future<?> future) {
        for (;;) {
            Object obj = get(1);
            // The task already finished, so the late future is neither stored nor cancelled.
            if (obj == FINISHED) {
                break;
            }
            // reset ran first. CANCELLED means it was called from the running thread, so the
            // future is cancelled without an interrupt; INTERRUPTED allows one.
            if (obj == CANCELLED) {
                future.cancel(false);
                break;
            }
            if (obj == INTERRUPTED) {
                future.cancel(true);
                break;
            }
            // Fails when another thread changed the slot after it was read; the loop then rereads
            // and rechecks the markers.
            if (compareAndSet(1, obj, future)) {
                break;
            }
        }
    }

    @Override
    public Object call() {
        run();
        return null;
    }

    @Override
    public void reset() {
        for (;;) {
            Object obj = get(1);
            if (obj == FINISHED || obj == CANCELLED || obj == INTERRUPTED) {
                break;
            }
            // A task cancelling itself from its own thread must not interrupt itself, so it
            // records CANCELLED and cancels without interrupt; any other caller records
            // INTERRUPTED.
            final boolean mayInterrupt = get(2) != Thread.currentThread();
            Object toSet = mayInterrupt ? INTERRUPTED : CANCELLED;
            if (compareAndSet(1, obj, toSet)) {
                // A null slot means no future yet; setFuture will see the marker and cancel it on
                // arrival.
                if (obj != null) {
                    ((Future<?>) obj).cancel(mayInterrupt);
                }
                break;
            }
        }
        for (;;) {
            // Notifies the listener at most once: whichever of this CAS to NOTIFIED and run's CAS
            // to FINISHED wins decides who calls onComplete. A null listener ends the loop with
            // the slot left null.
            final Object listener = get(0);
            if (listener == FINISHED || listener == NOTIFIED) {
                break;
            } else if (listener != null) {
                if (compareAndSet(0, listener, NOTIFIED)) {
                    ((CompletionListener) listener).onComplete(this);
                    break;
                }
            } else {
                break;
            }
        }
    }

    @Override
    public boolean isReady() {
        final Object listener = get(0);
        // True once the task has completed or its cancellation has been reported.
        return listener == NOTIFIED || listener == FINISHED;
    }

    @Override
    public void run() {
        // Records the running thread so reset can tell self-cancellation apart from cancellation
        // by another thread.
        lazySet(2, Thread.currentThread());
        try {
            task.run();
        } catch (Throwable t) {
            try {
                // Errors go to Exceptions2.onError; if that rethrows, the same cleanup as a normal
                // finish runs before the error propagates.
                Exceptions2.onError(t);
            } catch (Throwable rethrown) {
                lazySet(2, null);
                Object listener = get(0);
                if (listener != NOTIFIED && compareAndSet(0, listener, FINISHED) && listener != null) {
                    ((CompletionListener) listener).onComplete(this);
                }
                for (;;) {
                    Object obj = get(1);
                    if ((obj == CANCELLED) || (obj == INTERRUPTED)) {
                        break;
                    }
                    if (compareAndSet(1, obj, FINISHED)) {
                        break;
                    }
                }
                throw rethrown;
            }
        }
        // Release the running thread and mark the task finished.
        lazySet(2, null);
        Object listener = get(0);
        // The CAS fails if reset swapped in NOTIFIED meanwhile, so the listener is never told
        // twice; a null listener becomes FINISHED without any call.
        if (listener != NOTIFIED && compareAndSet(0, listener, FINISHED) && listener != null) {
            ((CompletionListener) listener).onComplete(this);
        }
        for (;;) {
            Object obj = get(1);
            // Cancellation markers are left in place, so a cancelled task never reads as FINISHED.
            if ((obj == CANCELLED) || (obj == INTERRUPTED)) {
                break;
            }
            if (compareAndSet(1, obj, FINISHED)) {
                break;
            }
        }
    }
}
