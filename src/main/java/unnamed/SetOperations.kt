/*
 * Provides a set union as a Set extension that keeps insertion order: the receiver's elements come
 * first, then the new ones, with duplicates dropped by the LinkedHashSet.
 */
package unnamed

open class SetOperations : SetUtils() {
    companion object {
        /**
         * Returns a new set holding the contents of this set followed by [elements].
         */
        @JvmStatic
        fun <T> Set<T>.plus(elements: Iterable<T>): Set<T> {
            val elementCount: Int? = CollectionSizes.sizeOrNull(elements)
            val expectedSize = if (elementCount != null) {
                size + elementCount
            } else {
                // When sizeOrNull gives no count for elements, the capacity is sized for twice the
                // receiver's size.
                size * 2
            }
            val capacity = HashCapacity.forSize(expectedSize)
            val result = LinkedHashSet<T>(capacity)
            result.addAll(this)
            CollectionAdditions.addAll(result, elements)
            return result
        }
    }
}
