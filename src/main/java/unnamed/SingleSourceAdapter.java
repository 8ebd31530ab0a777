/*
 * Lets a single-value source feed a flow subscriber. Each subscription creates a ResultObserver
 * that subscribes to the source and forwards errors and completion. A success becomes a single
 * value through the inherited complete.
 */
package unnamed;

public final class SingleSourceAdapter extends FlowSource {
    public final SingleValueSource source;

    public static final class ResultObserver extends DeferredValueSubscription implements SingleObserver {
        public DisposableResource upstream;

        @Override
        public void cancel() {
            super.cancel();
            // Cancelling also resets the upstream handle received in onSubscribe.
            this.upstream.reset();
        }

        @Override
        public void onComplete() {
            this.downstream.onComplete();
        }

        @Override
        public void onError(Throwable th) {
            this.downstream.onError(th);
        }

        @Override
        public void onSubscribe(DisposableResource disposable) {
            // The handle is stored and the subscriber notified only when validate accepts it
            // against the current one.
            if (DisposableChecks.validate(this.upstream, disposable)) {
                this.upstream = disposable;
                this.downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(Object value) {
            complete(value);
        }

        public ResultObserver(FlowSubscriber subscriber) {
            super(subscriber);
        }
    }

    public SingleSourceAdapter(SingleValueSource singleSource) {
        this.source = singleSource;
    }

    @Override
    public void subscribeActual(FlowSubscriber subscriber) {
        this.source.subscribe(new ResultObserver(subscriber));
    }
}
