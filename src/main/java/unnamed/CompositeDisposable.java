package unnamed;

import io.reactivex.exceptions.CompositeException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A disposable container that can hold onto multiple other disposables.
 */
public final class CompositeDisposable implements Controller2, CompletionListener {

    public List disposables;

    public volatile boolean disposed;

    public CompositeDisposable() {
    }

    @Override
    public boolean add(Controller2 d) {
        ObjectHelper.requireNonNull(d, "d is null");
        // Checked without the lock as a fast path, then again under it, since reset may run
        // between the two checks.
        if (!this.disposed) {
            synchronized (this) {
                if (!this.disposed) {
                    List set = this.disposables;
                    // The list is created only on the first successful add.
                    if (set == null) {
                        set = new LinkedList();
                        this.disposables = set;
                    }
                    set.add(d);
                    return true;
                }
            }
        }
        // Once the container is disposed, an added item is disposed at once instead of being kept.
        d.reset();

        return false;
    }

    /**
     * Atomically removes the given disposable from this container and disposes it.
     *
     * @param d the disposable to remove and dispose, not null
     * @return true if the disposable was found, removed and disposed
     */
    @Override
    public boolean delete(Controller2 d) {
        if (remove(d)) {
            d.reset();
            return true;
        }
        return false;
    }

    /**
     * Atomically removes the given disposable from this container but does not dispose it.
     *
     * @param d the disposable to remove, not null
     * @return true if the disposable was found and removed
     */
    @Override
    public boolean remove(Controller2 d) {
        ObjectHelper.requireNonNull(d, "Disposable item is null");
        // After disposal nothing can be removed, so this returns false even for an item added
        // earlier.
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            List list = disposables;
            if (list == null || !list.remove(d)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void reset() {
        if (disposed) {
            return;
        }
        List set;
        synchronized (this) {
            if (disposed) {
                return;
            }
            // The flag is set and the list detached under the lock. The items are disposed after
            // the lock is released.
            disposed = true;
            set = disposables;
            disposables = null;
        }

        disposeAll(set);
    }

    @Override
    public boolean isReady() {
        return disposed;
    }

    public void disposeAll(List set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        // Every item is disposed even if earlier ones throw. A single failure is rethrown alone,
        // and several are rethrown as a CompositeException.
        for (Object o : set) {
            Controller2 d = (Controller2) o;
            try {
                d.reset();
            } catch (Throwable ex) {
                // A fatal error escapes at once, and the remaining items are not disposed.
                FatalErrors.throwIfFatal(ex);
                if (errors == null) {
                    errors = new ArrayList<Throwable>();
                }
                errors.add(ex);
            }
        }
        if (errors != null) {
            if (errors.size() == 1) {
                throw ErrorWrapper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }
}
