/*
 * Subscribes to a single-value source, maps its value to a CompletableProducer, and completes or
 * fails the downstream with that completable. One FlatMapObserver subscribes first to the source
 * and then to the completable, holding the current controller in its AtomicReference so that reset
 * disposes whichever is active. Completion and errors from either stage go straight to the
 * downstream.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class SingleFlatMap extends Visitor {

    public final SingleProducer source;

    public final Function mapper;

    public SingleFlatMap(SingleProducer source, Function mapper) {
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public void subscribeActual(Node2 downstream) {
        FlatMapObserver parent = new FlatMapObserver(downstream, mapper);
        // The downstream gets the controller before the source starts, so it can dispose before
        // any value arrives.
        downstream.onSubscribe(parent);
        source.subscribe(parent);
    }

    public static final class FlatMapObserver
            extends AtomicReference
            implements SingleObserver, Node2, Controller2 {

        public final Node2 downstream;

        public final Function mapper;

        public FlatMapObserver(Node2 actual, Function mapper) {
            this.downstream = actual;
            this.mapper = mapper;
        }

        @Override
        public void onSubscribe(Controller2 d) {
            // The same observer gets onSubscribe from both the outer source and the inner
            // completable, so the inner completable's controller replaces the outer one.
            DisposableRefs.replace(this, d);
        }

        @Override
        public void reset() {
            DisposableRefs.dispose(this);
        }

        @Override
        public boolean isReady() {
            return DisposableRefs.isDisposed((Controller2) get());
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onSuccess(Object value) {
            CompletableProducer cs;

            try {
                // A mapper that throws or returns null is reported through onError instead of
                // escaping; fatal errors are rethrown first.
                cs = (CompletableProducer) ObjectHelper.requireNonNull(mapper.apply(value), "The mapper returned a null CompletableSource");
            } catch (Throwable e) {
                FatalErrors.throwIfFatal(e);
                onError(e);
                return;
            }

            // Skips the subscription when the downstream has already disposed during mapping.
            if (!isReady()) {
                cs.subscribe(this);
            }
        }

    }

}
