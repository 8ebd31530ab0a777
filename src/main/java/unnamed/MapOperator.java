/*
 * Applies mapper to each item from the source and passes the result downstream, failing when the
 * mapper throws or returns null. subscribeActual picks one of two subscriber classes by the
 * observer's type and subscribes it to the source. Both subscribers support fusion: once a fused
 * mode is in effect, upstream items are pulled through poll, which maps them there, and onNext
 * only signals with null.
 */
package unnamed;

public final class MapOperator<T,U>  extends SourceWrapper<T,U>{

    public final Function<? super T,? extends U>  mapper;

    public MapOperator(final FlowSource source, final Function<? super T,? extends U>  mapper) {
        super(source);
        this.mapper = mapper;
    }

    @Override
    public void subscribeActual(final ResultObserver<? super U> s) {
        // A ConditionalResultObserver gets MapSubscriber, which forwards tryOnNext to it; any
        // other observer gets MapConditionalSubscriber.
        if(s instanceof ConditionalResultObserver) {
            source.subscribe(new MapSubscriber<T, U>( (ConditionalResultObserver<? super U>)s,mapper));
        } else {
            source.subscribe(new MapConditionalSubscriber<T, U>(s,mapper ));
        }
    }

    public static final class MapSubscriber<T,U> extends BasicFuseableSubscriber<T,U> {

        public final Function<? super T,? extends U> mapper;

        public MapSubscriber(final ConditionalResultObserver<? super U> downstream, final Function<? super T,? extends U>  mapper ) {
            super(downstream);
            this.mapper = mapper;
        }

        @Override
        public void onNext(final T t) {
            if (done) {
                return;
            }

            // A nonzero sourceMode means fusion was negotiated: items wait in the queue and are
            // mapped in poll, so onNext forwards null only as a signal to poll.
            if (sourceMode != 0) {
                downstream.onNext(null);
                return;
            }

            U v;

            try {
                // A null mapper result becomes an exception here, so it takes the same path as a
                // mapper that throws.
                v = NullCheck.requireNonNull(mapper.apply(t), "The mapper function returned a null value.");
            } catch (final Throwable ex) {
                fail(ex);
                return;
            }
            downstream.onNext(v);
        }

        @Override
        public int negotiateFusion(final int mode) {
            return requestFusion(mode);
        }

        @Override
        public boolean tryOnNext(final T t) {
            if (done) {
                return false;
            }

            U v;

            try {
                v = NullCheck.requireNonNull(mapper.apply(t), "The mapper function returned a null value.");
            } catch (final Throwable ex) {
                fail(ex);
                // After a failure the item is reported as handled; otherwise the result is whether
                // the downstream accepted the mapped value.
                return true;
            }
            return downstream.tryOnNext(v);
        }

        @Override
        public U poll() throws Throwable {
            final T t = queue.poll();
            // A null from the queue means it is empty and is passed on as null; mapper exceptions
            // reach the caller of poll.
            return t != null ? NullCheck.requireNonNull(mapper.apply(t), "The mapper function returned a null value.") : null;
        }
    }

    public static final class MapConditionalSubscriber<T,U> extends BasicFuseableConditionalSubscriber<T,U> {

        public final Function<? super T,? extends U>  mapper;

        public MapConditionalSubscriber(final ResultObserver<? super U> actual, final Function<? super T,? extends U>  mapper ) {
            super(actual);
            this.mapper = mapper;
        }

        @Override
        public void onNext(final T t) {
            if (done) {
                return;
            }

            if (sourceMode != 0) {
                downstream.onNext(null);
                return;
            }

            U v;

            try {
                v = NullCheck.requireNonNull(mapper.apply(t), "The mapper function returned a null value.");
            } catch (final Throwable ex) {
                fail(ex);
                return;
            }
            downstream.onNext(v);
        }

        @Override
        public int negotiateFusion(final int mode) {
            return requestFusion(mode);
        }

        @Override
        public U poll() throws Throwable {
            final T t = queue.poll();
            return t != null ? NullCheck.requireNonNull(mapper.apply(t), "The mapper function returned a null value.") : null;
        }
    }
}
