/*
 * Base for wrappers around an n_2 instance: each overridden method passes its call and argument
 * unchanged to the delegate and returns its result, so subclasses override only the calls they
 * change.
 */
package unnamed;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import io.grpc.n_2;

/**
 * Forwards every call to a delegate.
 */
public abstract class ForwardingDelegate extends n_2 {

    public final n_2 delegate;

    public ForwardingDelegate(n_2 delegate) {
        // A null delegate fails here rather than on the first forwarded call.
        Preconditions.checkNotNull(delegate, "delegate can not be null");
        this.delegate = delegate;
    }

    @Override
    public String c() {
        return delegate.c();
    }

    @Override
    public void d() {
        delegate.d();
    }

    @Override
    public void e() {
        delegate.e();
    }

    @Override
    public void f(n_2.d resolvedAddresses) {
        delegate.f(resolvedAddresses);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("delegate", delegate).toString();
    }
}
