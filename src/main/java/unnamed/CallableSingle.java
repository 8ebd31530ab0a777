/*
 * Wraps a Callable as a Single: on subscription the observer first gets a controller, then the
 * callable runs on the subscribing thread, and its result, a null completion or its error goes to
 * the observer. Once controller.isReady() returns true, the observer gets no further signal.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class CallableSingle extends Single implements Callable {

    public final Callable callable;

    public CallableSingle(final Callable callable) {
        this.callable = callable;
    }

    @Override
    public Object call() throws Exception {
        return this.callable.call();
    }

    @Override
    public void subscribeActual(final SingleObserver observer) {
        // The controller reaches the observer before the callable runs, so the observer can make
        // isReady true and stop the call from being made.
        final Controller2 controller = Controllers.create();
        observer.onSubscribe(controller);
        if (!controller.isReady()) {
            Object call;
            try {
                call = this.callable.call();
            } catch (Throwable error) {
                Exceptions.throwIfFatal(error);
                // An error after isReady has turned true goes to Exceptions2.onError rather than
                // being dropped, since the observer no longer takes signals.
                if (!controller.isReady()) {
                    observer.onError(error);
                } else {
                    Exceptions2.onError(error);
                }
                return;
            }
            if (!controller.isReady()) {
                // a null result completes without a value
                if (call == null) {
                    observer.onComplete();
                } else {
                    observer.onSuccess(call);
                }
            }
        }
    }
}
