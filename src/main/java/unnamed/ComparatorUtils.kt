package unnamed

/** Comparison helpers for the book library's sorting. */
object ComparatorUtils {
    /** Orders two values that may be null; null sorts before any value, and two nulls are equal. */
    @JvmStatic
    fun <T : Comparable<T>> compare(a: T?, b: T?): Int = compareValues(a, b)
}
