/*
 * Treats a primary request and a fallback request as one Request: begin starts only the first, and
 * when the first reports failure the second is started in its place. Status changes run under the
 * shared lock, and per-child status fields track each child apart from the child's own state. Only
 * the currently valid child, the first or, after the first has failed, the second, may set an
 * image or notify, and only if the parent, when there is one, also allows it. Success of either
 * child and failure of the second are passed up to the parent.
 */
package unnamed;

public final class PairRequestCoordinator
        implements RequestCoordinator, Request {

    public final Object lock;

    public final RequestCoordinator parent;

    public volatile Request first;

    public volatile Request second;

    public RequestState firstStatus = RequestState.CLEARED;
    public RequestState secondStatus = RequestState.CLEARED;

    public PairRequestCoordinator(Object lock, RequestCoordinator parent) {
        this.lock = lock;
        this.parent = parent;
    }

    /**
     * Must run before the other methods, which dereference these children without null checks.
     */
    public void setRequests(Request first, Request second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void begin() {
        synchronized (lock) {
            if (firstStatus != RequestState.RUNNING) {
                firstStatus = RequestState.RUNNING;
                first.begin();
            }
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            // The first child is always cleared; the second only if it was started, so clear
            // leaves a fallback that never began untouched.
            firstStatus = RequestState.CLEARED;
            first.clear();

            if (secondStatus != RequestState.CLEARED) {
                secondStatus = RequestState.CLEARED;
                second.clear();
            }
        }
    }

    @Override
    public void pause() {
        synchronized (lock) {
            if (firstStatus == RequestState.RUNNING) {
                firstStatus = RequestState.PAUSED;
                first.pause();
            }

            if (secondStatus == RequestState.RUNNING) {
                secondStatus = RequestState.PAUSED;
                second.pause();
            }
        }
    }

    @Override
    public boolean isRunning() {
        synchronized (lock) {
            // After the first fails and the fallback starts, this stays true for as long as the
            // second is running.
            return (firstStatus == RequestState.RUNNING ||
                    secondStatus == RequestState.RUNNING);
        }
    }

    @Override
    public boolean isCancelled() {
        synchronized (lock) {
            return ((firstStatus == RequestState.SUCCESS) ||
                    (secondStatus == RequestState.SUCCESS));
        }
    }

    @Override
    public boolean isFailed() {
        synchronized (lock) {
            // True only while both statuses are CLEARED, that is, before begin or after clear; a
            // FAILED status does not count here.
            return firstStatus == RequestState.CLEARED &&
                   secondStatus == RequestState.CLEARED;
        }
    }

    @Override
    public boolean canSetImage(Request request) {
        synchronized (lock) {
            return (parentCanSetImage() && isValidRequest(request));
        }
    }

    @Override
    public boolean canNotifyCleanup(Request request) {
        synchronized (lock) {
            return (parentCanNotifyCleanup() && isValidRequest(request));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEquivalentTo(Request request) {
        if (request instanceof PairRequestCoordinator) {
            PairRequestCoordinator other = (PairRequestCoordinator) request;

            return first.isEquivalentTo(other.first) &&
                    second.isEquivalentTo(other.second);
        } else {
            return false;
        }
    }

    // The second request only counts once the first one has failed.
    public final boolean isValidRequest(Request request) {
        // Example: while the first is RUNNING, canSetImage(second) is false; once
        // onRequestFailed(first) sets FAILED, the same call returns true if the parent allows it.
        return request.equals(first) ||
                (firstStatus == RequestState.FAILED && request.equals(second));
    }

    public final boolean parentCanNotifyRequest() {
        return (parent == null || parent.canNotifyRequest(this));
    }

    public final boolean parentCanNotifyCleanup() {
        return (parent == null || parent.canNotifyCleanup(this));
    }

    public final boolean parentCanSetImage() {
        return parent == null || parent.canSetImage(this);
    }

    @Override
    public RequestCoordinator getRoot() {
        synchronized (lock) {
            return parent != null ? parent.getRoot() : this;
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            return (first.isComplete() || second.isComplete());
        }
    }

    @Override
    public boolean canNotifyRequest(Request request) {
        synchronized (lock) {
            return (parentCanNotifyRequest() && isValidRequest(request));
        }
    }

    @Override
    public void onRequestSucceeded(Request request) {
        synchronized (lock) {
            // A request that matches neither child changes no status, but the parent is still told
            // of success.
            if (request.equals(first)) {
                firstStatus = RequestState.SUCCESS;
            } else if (request.equals(second)) {
                secondStatus = RequestState.SUCCESS;
            }

            if (parent != null) {
                parent.onRequestSucceeded(this);
            }
        }
    }

    @Override
    public void onRequestFailed(Request request) {
        synchronized (lock) {
            // Only the second child's failure reaches the parent. Any other request is treated as
            // the first failing and starts the fallback, unless it is already running.
            if (request.equals(second)) {
                secondStatus = RequestState.FAILED;
                if (parent != null) {
                    parent.onRequestFailed(this);
                }
                return;
            }
            firstStatus = RequestState.FAILED;

            if (secondStatus != RequestState.RUNNING) {
                secondStatus = RequestState.RUNNING;
                second.begin();
            }
        }
    }
}
