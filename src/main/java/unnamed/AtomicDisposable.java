/*
 * Holds a Controller2 in an atomic reference and hands each operation to DisposableHelper, so
 * replace, set, reset and the readiness check all act on this one shared slot.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicDisposable extends AtomicReference implements Controller2 {

    public boolean replace(Controller2 disposable) {
        return DisposableHelper.replace(this, disposable);
    }

    public boolean set(Controller2 disposable) {
        return DisposableHelper.set(this, disposable);
    }

    @Override
    public void reset() {
        DisposableHelper.dispose(this);
    }

    @Override
    public boolean isReady() {
        return DisposableHelper.isDisposed((Controller2) get());
    }
}
