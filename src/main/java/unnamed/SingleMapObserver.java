/*
 * Subscribes to the source and, if it completes without emitting a value, subscribes the same
 * inner observer to the second ValueSource instead. Values and errors from either source go
 * straight downstream, and the downstream receives the shared AtomicDisposable before the first
 * subscription.
 */
package unnamed;

public final class SingleMapObserver extends WrapperBase2 {

    public final ValueSource upstream;

    public SingleMapObserver(ValueSource source, ValueSource upstream) {
        super(source);
        this.upstream = upstream;
    }

    @Override
    public void subscribeActual(ValueObserver observer) {
        MapObserverImpl parent = new MapObserverImpl(observer, upstream);
        observer.onSubscribe(parent.disposables);
        source.subscribe(parent);
    }

    public static final class MapObserverImpl
    implements ValueObserver {

        public final ValueObserver downstream;

        public final ValueSource mapper;

        public final AtomicDisposable disposables;

        /**
         * True until a value arrives or the first completion is handled; it decides whether
         * onComplete switches sources or completes downstream.
         */
        public boolean firstPending;

        public MapObserverImpl(ValueObserver downstream, ValueSource mapper) {
            this.downstream = downstream;
            this.mapper = mapper;
            this.firstPending = true;
            this.disposables = new AtomicDisposable();
        }

        @Override
        public void onSubscribe(Controller2 d) {
            disposables.set(d);
        }

        @Override
        public void onNext(Object value) {
            if (firstPending) {
                firstPending = false;
            }
            downstream.onNext(value);
        }

        @Override
        public void onComplete() {
            // The flag is cleared before resubscribing, so completion of the second source goes
            // downstream and an empty second source ends the stream instead of looping.
            if (firstPending) {
                firstPending = false;
                // nothing was emitted: switch to the other source
                mapper.subscribe(this);
            } else {
                downstream.onComplete();
            }
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }
    }
}
