/*
 * Supplies random numbers from the calling thread's ThreadLocalRandom, so no generator state is
 * shared across threads.
 */
package unnamed

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomBase() {

    override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    override fun platformRandom(): Random = ThreadLocalRandom.current()

}
