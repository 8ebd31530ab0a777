/*
 * Adapts a CompletionSource to a SingleObserver: subscribing wraps the observer in
 * SubscribeOnObserver, which stores the upstream Controller2, hands itself downstream as the
 * handle, and forwards completion or errors. isReady and reset delegate to the stored upstream,
 * and completion, error and reset all mark it DISPOSED.
 */
package unnamed;

public final class ObservableSubscribeOn extends SingleBase {

    public final CompletionSource source;

    public ObservableSubscribeOn(CompletionSource source) {
        this.source = source;
    }

    @Override
    public void subscribeActual(SingleObserver observer) {
        this.source.subscribe(new SubscribeOnObserver(observer));
    }

    public static final class SubscribeOnObserver
    implements Node2, Controller2 {

        public final SingleObserver downstream;

        public Controller2 upstreamDisposable;

        public SubscribeOnObserver(SingleObserver downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(Controller2 d) {
            // Only when DisposableState.validate accepts d is it stored and the downstream given
            // this wrapper as its handle.
            if (DisposableState.validate(this.upstreamDisposable, d)) {
                this.upstreamDisposable = d;

                downstream.onSubscribe(this);
            }
        }

        @Override
        public boolean isReady() {
            return upstreamDisposable.isReady();
        }

        @Override
        public void reset() {
            upstreamDisposable.reset();
            upstreamDisposable = DisposableState.DISPOSED;
        }

        @Override
        public void onComplete() {
            upstreamDisposable = DisposableState.DISPOSED;
            downstream.onComplete();
        }

        @Override
        public void onError(Throwable e) {
            upstreamDisposable = DisposableState.DISPOSED;
            downstream.onError(e);
        }
    }
}
