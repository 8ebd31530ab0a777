package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Utility class for backpressure related tasks such as requesting and producing
 * concurrently.
 */
public abstract class BackpressureUtils {
    
    /**
     * Adds the positive value n to the atomic long and returns the original value
     * (compare-and-swap loop) capping the sum at Long.MAX_VALUE meaning an
     * add with Long.MAX_VALUE will always return Long.MAX_VALUE and set the current
     * value to this value effectively ignoring any further addition attempts.
     * @param requested the atomic to increment
     * @param n the value to add, must be positive (not verified)
     * @return the original value before add
     */
    public static long getAndAddCapped(AtomicLong requested, long n) {
        for (;;) {
            long r = requested.get();
            // Long.MAX_VALUE means unbounded; it is returned without any write.
            if (r == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
}
            // For example, r = Long.MAX_VALUE - 1 and n = 5 overflow and are capped at
            // Long.MAX_VALUE.
            long u = BackpressureUtils.addCap(r, n);
            // If another thread changed the value, the loop retries with the fresh one.
            if (requested.compareAndSet(r, u)) {
                return r;
            }
        }
    }
    
    /**
     * Adds the positive value n to the atomic long and returns the original value
     * (compare-and-swap loop) capping the sum at Long.MAX_VALUE; a current value of
     * Long.MIN_VALUE or Long.MAX_VALUE is left unchanged and returned.
     * @param requested the atomic to increment
     * @param n the value to add, must be positive (not verified)
     * @return the original value before add
     */
    public static long getAndAddCappedSigned(AtomicLong requested, long n) {
        for (;;) {
            long r = requested.get();
            // Long.MIN_VALUE is left unchanged, so no add can move it.
            if (r == Long.MIN_VALUE) {
                return Long.MIN_VALUE;
            }
            if (r == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            long u = BackpressureUtils.addCap(r, n);
            if (requested.compareAndSet(r, u)) {
                return r;
            }
        }
    }
    
    /**
     * Adds two long values and caps the sum at Long.MAX_VALUE.
     * @param x the first value
     * @param y the second value
     * @return the sum capped at Long.MAX_VALUE
     */
    public static long addCap(long x, long y) {
        long u = x + y;
        // Overflow wraps to a negative number, which holds only while both inputs are
        // non-negative. For example, MAX_VALUE + 1 wraps to MIN_VALUE and gives MAX_VALUE.
        if (u < 0) {
            return Long.MAX_VALUE;
        }
        return u;
    }
    
    /**
     * Atomically subtract the given number (positive, not validated) from the
     * atomic long and cap at zero.
     * @param requested the requested amount holder
     * @param n the produced element count, positive (not validated)
     * @return the new amount
     */
    public static long produced(AtomicLong requested, long n) {
        for (;;) {
            long current = requested.get();
            // An unbounded amount is never decremented.
            if (current == Long.MAX_VALUE) {
                return Long.MAX_VALUE;
}
            long update = current - n;
            // Overproduction is reported, then stored as 0 rather than a negative value. For
            // example, current 3 and n 5 report -2.
            if (update < 0) {
                Exceptions2.reportError(new IllegalStateException("More produced than requested: " + update));
                update = 0;
            }
            // Returns the new value, unlike the add methods, which return the old one.
            if (requested.compareAndSet(current, update)) {
                return update;
            }
        }
    }
}
