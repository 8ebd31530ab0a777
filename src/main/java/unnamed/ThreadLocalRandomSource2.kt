/*
 * Gives each thread its own java.util.Random, created on that thread's first getRandom call, so
 * calls on different threads use different instances.
 */
package unnamed

import java.util.Random

class ThreadLocalRandomSource2: RandomBase() {
    private val randoms = RandomHolder()

    class RandomHolder : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun getRandom(): Random = randoms.get()
}
