/*
 * A lazy sequence that skips the first count elements of another sequence. The iterator does the
 * skipping on its first hasNext or next call, so a source shorter than count gives an empty
 * result.
 */
package unnamed

internal class DropSequence<T>(
    sequence: Sequence<T>,
    count: Int
) : Sequence<T>, DroppableSequence {
    private val sequence: Sequence<T>
    private val count: Int

    init {
        require(count >= 0) { "count must be non-negative, but was $count." }
        this.sequence = sequence
        this.count = count
    }

    override fun drop(n: Int): Sequence<T> {
        // For example, count 3 followed by drop(2) gives one sequence that skips 5. If count + n
        // overflows Int, this sequence is wrapped instead, so both skips still apply.
        val newCount = count + n
        return if (newCount < 0) {
            DropSequence(this, n)
        } else DropSequence(sequence, newCount)
    }

    override fun iterator(): Iterator<T> {
        return object : Iterator<T> {
            val iterator: Iterator<T> = sequence.iterator()
            var left: Int = count
            fun drop() {
                while (left > 0 && iterator.hasNext()) {
                    iterator.next()
                    left--
                }
            }

            override fun next(): T {
                drop()
                return iterator.next()
            }

            override fun hasNext(): Boolean {
                drop()
                return iterator.hasNext()
            }
        }
    }
}
