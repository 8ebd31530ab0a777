package unnamed

import java.io.Serializable

public abstract class RandomGenerator internal constructor() {
    public abstract fun nextBits(bitCount: Int): Int

    /**
     * The companion delegates every call to Default, so RandomGenerator itself can be used as a
     * generator.
     */
    public companion object Companion : RandomGenerator(), Serializable {
        public val Default: RandomGenerator = platformImplementations.defaultPlatformRandom()

        override fun nextBits(bitCount: Int): Int = Default.nextBits(bitCount)
        override fun nextInt(): Int = Default.nextInt()
        override fun nextInt(until: Int): Int = Default.nextInt(until)
        override fun nextInt(from: Int, until: Int): Int = Default.nextInt(from, until)
    }

    public open fun nextInt(): Int = nextBits(32)

    /**
     * Returns a random Int number between 0 (inclusive) and [until] (exclusive).
     *
     * @param until The upper bound (exclusive).
     */
    public open fun nextInt(until: Int): Int = nextInt(0, until)

    /**
     * Returns a random Int number between [from] (inclusive) and [until] (exclusive).
     *
     * @param from The lower bound (inclusive).
     * @param until The upper bound (exclusive).
     */
    public open fun nextInt(from: Int, until: Int): Int {
        checkRangeBounds(from, until)

        val n = until - from
        // n == Int.MIN_VALUE means the subtraction overflowed on a range of exactly 2^31 values,
        // so it is still a valid bounded range.
        if (n > 0 || n == Int.MIN_VALUE) {
            if ((n and -n) == n) {  // n is a power of 2
                // For a power of two, log2(n) random bits cover the range exactly; for example n =
                // 8 takes 3 bits, giving 0..7.
                val bits = nextBits(fastLog2(n))
                return from + bits
            }

            while (true) {
                val bits = nextInt().ushr(1)
                val v = bits % n
                // This sum overflows to negative only when bits falls in the last, partial block
                // of n values. Those draws are rejected so every v stays equally likely.
                if (bits - v + n - 1 >= 0) {
                    return from + v
                }
            }
        } else {
            // The range is wider than Int.MAX_VALUE. Full 32-bit draws land inside it more than
            // half the time.
            while (true) {
                val rnd = nextInt()
                if (rnd in from until until) {
                    return rnd
                }
            }
        }
    }
}
