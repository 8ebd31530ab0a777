/*
 * Wraps a reactive source so that an error the predicate accepts reaches the observer as a
 * completion instead. Subscribing puts a PredicateObserver between the source and the downstream
 * observer. That observer passes subscription and completion through unchanged and only steps in
 * on onError.
 */
package unnamed;

import io.reactivex.exceptions.CompositeException;

public final class ResumeOnPredicate extends Visitor
{
    public final ReactiveSource source;
    public final Predicate predicate;

    public ResumeOnPredicate(ReactiveSource source,
            Predicate predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    public void subscribeActual(Node2 observer) {
        source.subscribe(new PredicateObserver(observer));
    }

    public final class PredicateObserver implements Node2 {

        public final Node2 downstream;

        public PredicateObserver(Node2 downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(Controller2 d) {
            downstream.onSubscribe(d);
        }

        @Override
        public void onError(Throwable e) {
            boolean b;
            // If the predicate itself throws, fatal errors are rethrown. Any other error from the
            // predicate is delivered together with the original error in a CompositeException.
            try {
                b = predicate.test(e);
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                downstream.onError(new CompositeException(e, ex));
                return;
            }

            // A true result turns the error into onComplete, while false passes the original error
            // downstream.
            if (b) {
                downstream.onComplete();
            } else {
                downstream.onError(e);
            }
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }
    }
}
