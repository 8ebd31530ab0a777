/*
 * Wraps a ClientTransportFactory so every transport it makes applies call credentials before
 * creating streams. newClientTransport wraps each delegate transport in a CredentialsSubchannel.
 * That subchannel merges the factory-level and per-call credentials and runs them on appExecutor
 * before the stream reaches the delegate. pendingCount ties newStream, the completion listener and
 * the two shutdown methods together. It lets a shutdown wait until every credential application
 * already in progress finishes, and then drain forwards the stored shutdown statuses.
 */
package unnamed;

import com.google.common.base.Preconditions;

import unnamed.CallOptions;
import io.grpc.ClientStreamTracer;

import java.net.SocketAddress;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class CredentialsChannelFactory implements ClientTransportFactory {
    public final ClientTransportFactory delegate;
    public final CallCredentials callCredentials;
    public final Executor appExecutor;

    public CredentialsChannelFactory(ClientTransportFactory delegate, CallCredentials callCredentials, Executor appExecutor) {
        this.delegate = Preconditions.checkNotNull(delegate, "delegate");
        this.callCredentials = callCredentials;
        this.appExecutor = Preconditions.checkNotNull(appExecutor, "appExecutor");
    }

    @Override
    public ScheduledExecutorService getScheduledExecutorService() {
        return this.delegate.getScheduledExecutorService();
    }

    @Override
    public void close() {
        this.delegate.close();
    }

    @Override
    public Collection getSupportedSocketAddressTypes() {
        return this.delegate.getSupportedSocketAddressTypes();
    }

    @Override
    public AttributedSource newClientTransport(SocketAddress addr, ClientTransportFactory.ChannelFactoryOptions options, TransportContext context) {
        return new CredentialsChannelFactory.CredentialsSubchannel(this.delegate.newClientTransport(addr, options, context), options.getAuthority());
    }

    public class CredentialsSubchannel extends ForwardingTransport {
        public final AttributedSource delegate;
        public final String authority;
        // Negative while running; after shutdown it counts the streams still applying credentials.
        public final AtomicInteger pendingCount = new AtomicInteger(-2147483647);
        /**
         * This listener is the only place that decrements pendingCount apart from the undo in
         * newStream. The decrement that reaches zero after shutdown triggers drain.
         */
        public final CredentialsApplier.OnCompleteListener2 completionListener = new CredentialsApplier.OnCompleteListener2() {
            @Override
            public void onComplete() {
                if (CredentialsChannelFactory.CredentialsSubchannel.this.pendingCount.decrementAndGet() == 0) {
                    CredentialsChannelFactory.CredentialsSubchannel.this.drain();
                }
            }
        };
        /**
         * Volatile because newStream reads it outside the lock to build failing streams after
         * shutdown.
         */
        public volatile GrpcStatus closeStatus;
        public GrpcStatus pendingCloseStatus;
        public GrpcStatus pendingFailStatus;

        public CredentialsSubchannel(AttributedSource delegate, String authority) {
            this.delegate = Preconditions.checkNotNull(delegate, "delegate");
            this.authority = Preconditions.checkNotNull(authority, "authority");
        }

        @Override
        public AttributedSource delegate() {
            return this.delegate;
        }

        @Override
        public ClientStream newStream(MethodDescriptor method, Metadata2 headers, CallOptions callOptions, ClientStreamTracer[] tracers) {
            // When both credentials exist, the composite lists the factory credentials first and
            // the per-call ones second. When only one exists, it is used alone.
            CallCredentials creds = callOptions.getCredentials();
            if (creds == null) {
                creds = CredentialsChannelFactory.this.callCredentials;
            } else if (CredentialsChannelFactory.this.callCredentials != null) {
                creds = new CompositeCredentials(CredentialsChannelFactory.this.callCredentials, creds);
            }

            if (creds != null) {
                CredentialsApplier realCall = new CredentialsApplier(this.delegate, method, headers, callOptions, this.completionListener, tracers);
                // A positive result means shutdown already happened. The increment is undone
                // through the listener, which may run drain, and the stream fails with the
                // shutdown status.
                if (this.pendingCount.incrementAndGet() > 0) {
                    this.completionListener.onComplete();
                    return new FailingStream(this.closeStatus, tracers);
                } else {
                    CallCredentials.RequestInfo info = new CallCredentials.RequestInfo() {
                    };

                    try {
                        // Credentials that throw instead of reporting failure still fail the call,
                        // as UNAUTHENTICATED with the thrown cause attached.
                        creds.applyRequestMetadata(info, CredentialsChannelFactory.this.appExecutor, realCall);
                    } catch (Throwable t) {
                        realCall.fail(GrpcStatus.UNAUTHENTICATED.withDescription("Credentials should use fail() instead of throwing exceptions").withCause(t));
                    }

                    return realCall.returnStream();
                }
            } else {
                // Streams without credentials are not counted. They go straight to the delegate,
                // or fail once shutdown has begun.
                return this.pendingCount.get() >= 0 ? new FailingStream(this.closeStatus, tracers) : this.delegate.newStream(method, headers, callOptions, tracers);
            }
        }

        @Override
        public void shutdown(GrpcStatus status) {
            Preconditions.checkNotNull(status, "status");
            synchronized(this) {
                // A second shutdown is ignored, and so is a shutdown after shutdownNow, because
                // the count is already non-negative.
                if (this.pendingCount.get() >= 0) {
                    return;
                }

                this.closeStatus = status;
                // Adding MAX_VALUE turns the count into the number of credential applications in
                // flight. For example, with 2 pending the count is -2147483647 + 2, and after the
                // addition it is 2. The two completions then bring it to 0 and drain applies the
                // stored status.
                this.pendingCount.addAndGet(Integer.MAX_VALUE);
                if (this.pendingCount.get() != 0) {
                    this.pendingCloseStatus = status;
                    return;
                }
            }

            // Called outside the lock so the delegate's shutdown never runs while this monitor is
            // held.
            super.shutdown(status);
        }

        @Override
        public void shutdownNow(GrpcStatus status) {
            Preconditions.checkNotNull(status, "status");
            synchronized(this) {
                if (this.pendingCount.get() < 0) {
                    this.closeStatus = status;
                    this.pendingCount.addAndGet(Integer.MAX_VALUE);
                } else if (this.pendingFailStatus != null) {
                    return;
                }

                if (this.pendingCount.get() != 0) {
                    // If a plain shutdown is also pending, drain applies both, shutdown first and
                    // then shutdownNow.
                    this.pendingFailStatus = status;
                    return;
                }
            }

            super.shutdownNow(status);
        }

        public final void drain() {
            GrpcStatus toApplyCloseStatus;
            GrpcStatus toApplyFailStatus;
            synchronized(this) {
                // Rechecked under the lock because a rejected newStream can briefly raise the
                // count again after shutdown.
                if (this.pendingCount.get() != 0) {
                    return;
                }

                toApplyCloseStatus = this.pendingCloseStatus;
                toApplyFailStatus = this.pendingFailStatus;
                // Clearing the stored statuses under the lock ensures each is forwarded at most
                // once, even if drain runs more than once.
                this.pendingCloseStatus = null;
                this.pendingFailStatus = null;
            }

            if (toApplyCloseStatus != null) {
                super.shutdown(toApplyCloseStatus);
            }

            if (toApplyFailStatus != null) {
                super.shutdownNow(toApplyFailStatus);
            }

        }
    }
}
