/*
 * Lazily yields only the elements whose predicate result equals sendWhen, so passing false gives
 * the complement of the predicate. Its iterator looks ahead by one element and caches the match
 * between hasNext and next.
 */
package unnamed

/**
 * 条件により要素を絞り込むシーケンス
 * @param sequence 母集合
 * @param sendWhen 通過条件
 * @param predicate 要素判定
 */
class FilteredSequence<T>(
    private val sequence: Sequence<T>,
    private val sendWhen: Boolean,
    private val predicate: (T) -> Boolean
) : Sequence<T> {
    override fun iterator(): Iterator<T> = object : Iterator<T> {
        val iterator = sequence.iterator()
        var nextItem: T? = null
        // computeNext runs only in state -1, so repeated hasNext calls consume no extra source
        // elements.
        var state = -1 // -1 for unknown, 0 for done, 1 for continue.

        private fun computeNext() {
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (predicate(item) == sendWhen) {
                    nextItem = item
                    state = 1
                    return
                }
            }
            state = 0
        }

        override fun next(): T {
            if (state == -1)
                computeNext()
            if (state == 0)
                throw NoSuchElementException()
            val result = nextItem
            // Resetting to -1 makes the next call search on from where the source iterator
            // stopped.
            nextItem = null
            state = -1
            return result as T
        }

        override fun hasNext(): Boolean {
            if (state == -1)
                computeNext()
            return state == 1
        }
    }
}
