/*
 * Forwards every Timeout call to a delegate that can be swapped out. The setter-style overrides
 * return whatever the delegate returns, not this wrapper, so chained calls go on against the
 * delegate.
 */
package unnamed

import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit

/**
 * A timeout that delegates all operations to another timeout.
 */
open class DelegatingTimeout(
    /** The delegate to which all method calls are delegated. */
    var delegate: Timeout
) : Timeout() {
    override fun timeout(timeout: Long, unit: TimeUnit): Timeout {
        return delegate.timeout(timeout, unit)
    }

    override fun hasDeadline(): Boolean {
        return delegate.hasDeadline()
    }

    override fun deadlineNanoTime(): Long {
        return delegate.deadlineNanoTime()
    }

    override fun deadlineNanoTime(deadlineNanoTime: Long): Timeout {
        return delegate.deadlineNanoTime(deadlineNanoTime)
    }

    override fun clearTimeout(): Timeout {
        return delegate.clearTimeout()
    }

    override fun clearDeadline(): Timeout {
        return delegate.clearDeadline()
    }

    @Throws(InterruptedIOException::class)
    override fun throwIfReached() {
        delegate.throwIfReached()
    }

    /**
     * Unlike the forwarded setters, this returns the wrapper itself, so it can be chained with
     * later calls on the wrapper.
     */
    fun replaceDelegate(delegate: Timeout): DelegatingTimeout {
        this.delegate = delegate
        return this
    }
}
