/*
 * Delivers at most one value or terminal signal to a downstream observer. Its phase is kept as an
 * integer state (2, 4, 8, 16 or 32) through the inherited get/set methods. In fused mode the value
 * is parked in pendingValue and the downstream is woken with onNext(null). The downstream then
 * pulls the value through poll, which moves the state to 32.
 */
package unnamed;

public abstract class BufferedQueueObserver extends FusedQueueState {
    public final ValueObserver downstream;
    public Object pendingValue;

    @Override
    public final void clear() {
        lazySet(32);
        this.pendingValue = null;
    }

    @Override
    public void cancel() {
        set(4);
        this.pendingValue = null;
    }

    @Override
    public final boolean isCancelled() {
        return get() == 4;
    }

    @Override
    public final boolean isEmpty() {
        return get() != 16;
    }

    @Override
    public final Object poll() {
        if (get() != 16) {
            return null;
        }
        Object t = this.pendingValue;
        this.pendingValue = null;
        lazySet(32);
        return t;
    }

    @Override
    public final int requestFusion(int mode) {
        // Only a requested mode with bit 2 set is accepted. State 8 marks fused mode and makes
        // emitValue park the value instead of pushing it.
        if ((mode & 2) == 0) {
            return 0;
        }
        lazySet(8);
        return 2;
    }

    public BufferedQueueObserver(ValueObserver downstream) {
        this.downstream = downstream;
    }

    public final void complete() {
        // 0x36 is 2|4|16|32, so the signal goes out only when none of those bits are set, for
        // example in state 8; otherwise it is dropped.
        if ((get() & 0x36) == 0) {
            lazySet(2);
            this.downstream.onComplete();
        }
    }

    public final void emitError(Throwable th) {
        if ((get() & 0x36) == 0) {
            lazySet(2);
            this.downstream.onError(th);
            return;
        }
        // An error arriving after a terminal or cancelled state goes to the undeliverable handler
        // instead of being discarded.
        Exceptions2.onUndeliverable(th);
    }

    public final void emitValue(Object t) {
        ValueObserver observer;
        int opt = get();
        if ((opt & 0x36) != 0) {
            return;
        }
        if (opt == 8) {
            this.pendingValue = t;
            lazySet(16);
            observer = this.downstream;
            observer.onNext(null);
        } else {
            lazySet(2);
            observer = this.downstream;
            observer.onNext(t);
        }
        // Completion follows the emitted value unless cancel ran during onNext and left the state
        // at 4.
        if (get() != 4) {
            observer.onComplete();
        }
    }
}
