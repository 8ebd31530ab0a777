/*
 * Sits between an upstream FlowSubscription and a downstream ResultObserver: request and cancel go
 * upward, terminal signals go downward, and queue-fusion calls pass to the upstream when it offers
 * fusion. onSubscribe must run first. It stores the upstream, keeps it as a FuseableSubscription
 * when it is one, and only then hands itself downstream, calling onStart after that. The done flag
 * lets a terminal signal through once; an error arriving after that goes to ErrorHooks instead.
 */
package unnamed;

public abstract class AbstractFuseableSubscriber implements UpstreamSubscriber, FuseableSubscription {
    public final ResultObserver downstream;
    public boolean done;
    public FlowSubscription upstream;
    public FuseableSubscription queueSubscription;
    public int sourceMode;

    public final int requestFusion(int mode) {
        FuseableQueue qs = this.queueSubscription;
        // Fusion is refused with 0 when the upstream is not fusable or bit 4 of the requested mode
        // is set. Otherwise the upstream's answer is returned, and a nonzero answer is also kept
        // in sourceMode.
        if (qs != null && (mode & 4) == 0) {
            int m = qs.apply(mode);
            if (m != 0) {
                this.sourceMode = m;
            }
            return m;
        }
        return 0;
    }

    public AbstractFuseableSubscriber(ResultObserver actual) {
        this.downstream = actual;
    }

    @Override
    public final void onSubscribe(FlowSubscription s) {
        if (SubscriptionValidator.validate(this.upstream, s)) {
            this.upstream = s;
            if (s instanceof FuseableSubscription) {
                this.queueSubscription = (FuseableSubscription) s;
            }
            if (ready()) {
                this.downstream.onSubscribe(this);
                onStart();
            }
        }
    }

    public void onStart() {
    }

    public boolean ready() {
        return true;
    }

    @Override
    public void request(long n) {
        this.upstream.request(n);
    }

    @Override
    public void cancel() {
        this.upstream.cancel();
    }

    @Override
    public boolean isEmpty() {
        return this.queueSubscription.isEmpty();
    }

    @Override
    public final boolean offer(Object r) {
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public void clear() {
        this.queueSubscription.clear();
    }

    /**
     * Upstream is cancelled before the error is reported, so no further items arrive after
     * onError.
     */
    public final void fail(Throwable t) {
        FatalErrors.throwIfFatal(t);
        this.upstream.cancel();
        onError(t);
    }

    @Override
    public void onError(Throwable t) {
        if (this.done) {
            ErrorHooks.onError(t);
            return;
        }
        this.done = true;
        this.downstream.onError(t);
    }

    @Override
    public void onComplete() {
        if (this.done) {
            return;
        }
        this.done = true;
        this.downstream.onComplete();
    }
}
