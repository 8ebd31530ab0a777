/*
 * Schedules retries of a resolution task on one synchronization context, with delays drawn from a
 * backoff policy. The policy is created lazily from the supplier on the first schedule and dropped
 * by reset, so after a reset the delays start over from a fresh policy. While a retry is pending,
 * further requests are ignored rather than queued.
 */
package unnamed;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DnsBackoffResolver implements ResolutionScheduler {
    public static final Logger LOGGER;
    public final BackoffPolicy.Provider backoffSupplier;
    public BackoffPolicy backoff;
    public final ScheduledExecutorService executor;
    public SynchronizationContext.ScheduledHandle retryFuture;
    public final SynchronizationContext syncContext;
    
    static {
        LOGGER = Logger.getLogger(DnsBackoffResolver.class.getName());
    }
    
    public DnsBackoffResolver(final BackoffPolicy.Provider backoffSupplier, final ScheduledExecutorService executor, final SynchronizationContext syncContext) {
        this.backoffSupplier = backoffSupplier;
        this.executor = executor;
        this.syncContext = syncContext;
    }
    
    public final void cancelBackoff() {
        final SynchronizationContext.ScheduledHandle retryFuture = this.retryFuture;
        if (retryFuture != null && retryFuture.isPending()) {
            this.retryFuture.cancel();
        }
        // Dropping the policy makes the next scheduleResolution get a new one from the supplier.
        this.backoff = null;
    }
    
    @Override
    public void reset() {
        this.syncContext.throwIfNotInThisSynchronizationContext();
        final DnsBackoffResolver resolver = this;
        // The cancellation is handed to the context as a task rather than being run inline.
        resolver.syncContext.execute(() -> resolver.cancelBackoff());
    }
    
    @Override
    public void scheduleResolution(final Runnable command) {
        this.syncContext.throwIfNotInThisSynchronizationContext();
        if (this.backoff == null) {
            this.backoff = this.backoffSupplier.get();
        }
        final SynchronizationContext.ScheduledHandle retryFuture = this.retryFuture;
        // Only a newly scheduled retry draws a delay, so calls made while a retry is still pending
        // advance the policy not at all.
        if (retryFuture == null || !retryFuture.isPending()) {
            final long a = this.backoff.nextBackoffNanos();
            this.retryFuture = this.syncContext.schedule(command, a, TimeUnit.NANOSECONDS, this.executor);
            DnsBackoffResolver.LOGGER.log(Level.FINE, "Scheduling DNS resolution backoff for {0}ns", a);
        }
    }
}
