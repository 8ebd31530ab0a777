/*
 * Lazily yields values by calling the seed function once and then the step function on each
 * previous value, stopping at the first null. Each call to iterator starts again from the seed.
 */
package unnamed

import java.util.NoSuchElementException

class GeneratorSequence<T : Any>(
    private val getInitialValue: () -> T?,
    private val getNextValue: (T) -> T?
) : Sequence<T> {

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        // -2 = 初期化前, -1 = 消費済み（次回計算が必要）, 0 = 終端, 1 = 計算済み未消費
        private var state: Int = -2
        private var current: T? = null

        private fun computeNext() {
            // Runs only when the previous value has been consumed, so repeated hasNext calls do
            // not compute a value twice.
            current = if (state == -2) getInitialValue() else getNextValue(current!!)
            state = if (current == null) 0 else 1
        }

        override fun hasNext(): Boolean {
            if (state < 0) computeNext()
            return state == 1
        }

        override fun next(): T {
            if (state < 0) computeNext()
            // Once a null has been produced the state stays 0, and every later next call throws
            // without calling either function.
            if (state == 0) throw NoSuchElementException()
            state = -1
            @Suppress("UNCHECKED_CAST")
            return current as T
        }
    }
}
