package unnamed

/**
 * Only a static factory that wraps the array in ObjectArrayIterator.
 */
abstract class ArrayIterators {

    companion object {
        /**
         * Returns an iterator over the elements of the given array.
         */
        @JvmStatic
        fun iterator(array: Array<out Any?>): Iterator<Any?> = ObjectArrayIterator(array)
    }
}
