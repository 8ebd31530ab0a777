/*
 * Forwards subchannel creation through DelegatingHelper and, when args supply a health listener,
 * returns a HealthCheckedPicker around the created result. The wrapper reports io.grpc.i_2.d_3 as
 * TRUE from c(). In h it registers one listener on the delegate that passes each ChannelStateInfo
 * to the caller's listener and then to the health listener. getHelper hands DelegatingHelper the
 * helper that was checked non-null at construction.
 */
package unnamed;

import com.google.common.base.Preconditions;

/**
 * Wraps created subchannels so that their state is also reported to the health listener
 * passed in the creation arguments.
 */
public final class HealthCheckLoadBalancer extends DelegatingHelper {
    public final io.grpc.i_2.e helper;

    public HealthCheckLoadBalancer(io.grpc.i_2.e helper) {
        this.helper = Preconditions.checkNotNull(helper, "helper");
    }

    @Override
    public io.grpc.i_2.j_2 a(io.grpc.i_2.b args) {
        // Read before the subchannel is created, so the decision below needs only this listener
        // and the created result.
        io.grpc.i_2.l healthListener = (io.grpc.i_2.l) args.c(io.grpc.i_2.b_3);
        io.grpc.i_2.j_2 originalResult = super.a(args);
        if (healthListener == null) {
            return originalResult;
        } else if (originalResult.c().b(io.grpc.i_2.d_3) != null) {
            return originalResult;
        } else {
            return new HealthCheckedPicker(originalResult, healthListener);
        }
    }

    @Override
    public io.grpc.i_2.e getHelper() {
        return helper;
    }

    public static final class HealthCheckedPicker extends DelegatingSubchannel {
        public final io.grpc.i_2.j_2 delegate;
        public final io.grpc.i_2.l healthListener;

        public HealthCheckedPicker(io.grpc.i_2.j_2 result, io.grpc.i_2.l healthListener) {
            delegate = Preconditions.checkNotNull(result, "delegate");
            this.healthListener = Preconditions.checkNotNull(healthListener, "healthListener");
        }

        @Override
        public io.grpc.a_2 c() {
            return super.c().d()
                .d(io.grpc.i_2.d_3, Boolean.TRUE)
                .a();
        }

        @Override
        @SuppressWarnings("ReferenceEquality")
        public void h(final io.grpc.i_2.l listener) {
            // The registered listener reports each state first to the caller's listener, then to
            // healthListener.
            delegate.h(new io.grpc.i_2.l() {

                @Override
                public void a(ChannelStateInfo newState) {
                    listener.a(newState);
                    healthListener.a(newState);
                }
            });
        }

        @Override
        public io.grpc.i_2.j_2 getDelegate() {
            return delegate;
        }
    }
}
