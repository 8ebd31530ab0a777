/*
 * Collects every item a FlowableSource emits into one Collection and delivers that collection as a
 * single success value when the source completes. subscribeActual asks the supplier, ListSupplier
 * by default, for a new collection per subscriber. It then subscribes a CollectSubscriber, which
 * requests all items without limit and adds each one. An error drops the collection and is
 * forwarded instead; toFlowable offers the same work as a CollectFlowable.
 */
package unnamed;

import java.util.Collection;
import java.util.concurrent.Callable;

public final class FlowableCollect extends SingleBase implements FlowableConvertible {
    public final FlowableSource source;
    public final Callable collectionSupplier;

    public FlowableCollect(FlowableSource source) {
        this(source, ListSupplier.getInstance());
    }

    public FlowableCollect(FlowableSource source, Callable collectionSupplier) {
        this.source = source;
        this.collectionSupplier = collectionSupplier;
    }

    @Override
    public FlowableSource toFlowable() {
        return Exceptions2.decorate(new CollectFlowable(source, collectionSupplier));
    }

    @Override
    public void subscribeActual(SingleReceiver s) {
        Collection coll;
        // If the supplier throws, or Checks.requireNonNull throws on a null result,
        // Exceptions.throwIfFatal runs and the error goes downstream through Utils.error without
        // subscribing to the source.
        try {
            coll = (Collection) Checks.requireNonNull(collectionSupplier.call(), "The collectionSupplier returned a null collection. Null values are generally not allowed in 2.x operators and sources.");
        } catch (Throwable e) {
            Exceptions.throwIfFatal(e);
            Utils.error(e, s);
            return;
        }

        source.subscribe(new CollectSubscriber(s, coll));
    }

    public static final class CollectSubscriber
            implements FlowableReceiver, Controller2 {

        public final SingleReceiver downstream;

        public Collection collection;

        public Subscription upstream;

        public CollectSubscriber(SingleReceiver actual, Collection collection) {
            this.downstream = actual;
            this.collection = collection;
        }

        @Override
        public void onNext(Object t) {
            collection.add(t);
        }

        @Override
        public void onSubscribe(Subscription s) {
            // Only a subscription accepted by SubscriptionStates.validate is used; downstream gets
            // this subscriber as its handle before the request, so it can cancel before items
            // flow.
            if (SubscriptionStates.validate(this.upstream, s)) {
                this.upstream = s;

                downstream.onSubscribe(this);

                // Unbounded demand, since every item is kept until completion anyway.
                s.request(Long.MAX_VALUE);
            }
        }

        /**
         * Cancels upstream and marks it CANCELLED, which isReady then reports as true.
         */
        @Override
        public void reset() {
            upstream.cancel();
            upstream = SubscriptionStates.CANCELLED;
        }

        @Override
        public boolean isReady() {
            // Also true after onError or onComplete, which set the same marker.
            return upstream == SubscriptionStates.CANCELLED;
        }

        @Override
        public void onError(Throwable t) {
            // Dropping the reference releases the partly filled collection before the error is
            // reported.
            collection = null;
            upstream = SubscriptionStates.CANCELLED;
            downstream.onError(t);
        }

        @Override
        public void onComplete() {
            upstream = SubscriptionStates.CANCELLED;
            downstream.onSuccess(collection);
        }

    }
}
