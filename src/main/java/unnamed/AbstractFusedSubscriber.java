/*
 * Stands between an upstream subscription and a downstream consumer, and hands itself downstream
 * as the subscription, so request and cancel go up and terminal signals go down. onSubscribe
 * stores the upstream and, when it is a FuseableSubscription, also keeps it as the queue that
 * requestFusion, clear and isEmpty work on. The done flag lets only the first terminal signal
 * reach downstream.
 */
package unnamed;

public abstract class AbstractFusedSubscriber implements FlowConsumer, FuseableSubscription {
    public final FlowConsumer downstream;
    public FlowSubscription upstream;
    public FuseableSubscription queue;

    public boolean done;
    public int sourceMode;

    public AbstractFusedSubscriber(FlowConsumer downstream) {
        this.downstream = downstream;
    }

    public void onStart() {

    }

    @Override
    final public void onSubscribe(FlowSubscription upstream) {
        // Nothing is stored or forwarded unless UpstreamHelper.setOnce accepts the new
        // subscription against the current field.
        if (UpstreamHelper.setOnce(this.upstream, upstream)) {
            this.upstream = upstream;
            if (upstream instanceof FuseableSubscription) {
                this.queue = (FuseableSubscription) upstream;
            }

            // When shouldEmit returns false, nothing reaches downstream and onStart is skipped;
            // otherwise onStart runs only after downstream already holds this subscription.
            if (shouldEmit()) {
                downstream.onSubscribe(this);

                onStart();
            }
        }
    }

    @Override
    public void cancel() {
        upstream.cancel();
    }

    @Override
    public void clear() {
        // Needs queue, which is set only when the upstream was a FuseableSubscription.
        queue.clear();
    }

    public boolean shouldEmit() {
        return true;
    }

    /**
     * Passes t through ErrorUtils.throwIfFatal first, then cancels upstream before routing t
     * through onError and its done check.
     */
    public final void fail(Throwable t) {
        ErrorUtils.throwIfFatal(t);
        upstream.cancel();
        onError(t);
    }


    @Override
    public void request(long n) {
        upstream.request(n);
    }

    /**
     * Asks the upstream queue for a fusion mode unless flag 4 is set, and remembers any non-zero mode.
     *
     * @param mode the fusion mode requested
     * @return the mode granted, or 0
     */
    public final int requestFusion(int mode) {
        int m;

        FuseableSubscription f = queue;
        // With no fuseable upstream the result is 0 without asking anything, and a 0 reply leaves
        // sourceMode at its previous value.
        if (f != null && (mode & 4) == 0) {
            m = f.apply(mode);
            if (m != 0) {
                sourceMode = m;
            }
            return m;
        }
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public final boolean offer(Object value) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public void onComplete() {
        if (done) {
            return;
        }
        done = true;
        downstream.onComplete();
    }

    @Override
    public void onError(Throwable t) {
        if (done) {
            // A terminal error that arrives after done goes to ErrorReporter rather than
            // downstream.
            ErrorReporter.report(t);
            return;
        }
        done = true;
        downstream.onError(t);
    }

}
