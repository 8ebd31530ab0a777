/*
 * A counter that adds deltas into an AtomicLong, so concurrent add calls are not lost.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class LongCounter implements Counter {
    public final AtomicLong value = new AtomicLong();

    @Override
    public void add(long delta) {
        value.getAndAdd(delta);
    }
}
