/*
 * Subscriber base that forwards each session start and each result to whatever SessionListener
 * getDelegate returns, with a nested variant that fixes the listener at construction.
 */
package unnamed;

public abstract class DelegatingSubscriber extends ForwardingSubscriberBase {

    /** A {@link DelegatingSubscriber} that delegates to a fixed {@link SessionListener} instance. */
    public abstract static class FixedDelegatingSubscriber extends DelegatingSubscriber {

        public final SessionListener delegate;

        public FixedDelegatingSubscriber(SessionListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public SessionListener getDelegate() {
            return delegate;
        }
    }

    /**
     * Looked up again on every event rather than cached, so an implementation may change its
     * target between calls.
     */
    @Override
    public abstract SessionListener getDelegate();

    @Override
    public void subscribe(SessionListener.Session session, Metadata2 metadata) {
        getDelegate().onSessionStart(session, metadata);
    }

    @Override
    public void onNext(Object o) {
        getDelegate().onResult(o);
    }
}
