package kotlin.text

internal class b(
        input: CharSequence,
        startIndex: Int,
        limit: Int,
        getNextMatch: (CharSequence, Int) -> Pair<Int, Int>?
) : Sequence<IntRange> {
    // input text
    private val a: CharSequence = input

    // index to start searching from
    private val b_3: Int = startIndex

    // maximum number of ranges (0 or less: no limit)
    private val c: Int = limit

    // returns (match start, match length) of the next match, or null
    private val d: (CharSequence, Int) -> Pair<Int, Int>? = getNextMatch

    override fun iterator(): Iterator<IntRange> {
        return object : Iterator<IntRange> {
            // -1: not calculated, 0: done, 1: next item available
            private var a = -1

            // start of the next range
            private var b_3 = this@b.b_3.coerceIn(0, this@b.a.length)

            // index to search the next match from (-1: no more search)
            private var c = b_3

            // next range
            private var d: IntRange? = null

            // number of ranges calculated
            private var e = 0

            // Cache next match before returning the current one, since we need to figure out if there are more matches
            private fun a() {

                // A negative search index means the last range was already returned.
                if (c < 0) {
                    a = 0
                    d = null
                    return
                }

                // Once the limit is reached, or the search index has passed the end, the range
                // runs to the end of input. For example, limit 2 splitting "a,b,c" on "," gives
                // 0..0 and 2..4.
                val result = if (this@b.c > 0 && ++e >= this@b.c || c > this@b.a.length) {
                    c = -1
                    // This range is empty when the start equals the length, as after a trailing
                    // delimiter.
                    b_3..this@b.a.lastIndex
                } else {

                    val nextMatchStart = this@b.d(this@b.a, c)

                    if (nextMatchStart == null) {
                        c = -1
                        b_3..this@b.a.lastIndex
                    } else {
                        val (matchStart, matchLength) = nextMatchStart
                        val range = b_3 until matchStart
                        b_3 = matchStart + matchLength
                        // After an empty match the search moves one past it; otherwise the same
                        // empty match would be found forever.
                        c = b_3 + if (matchLength == 0) 1 else 0
                        range
                    }
                }

                d = result

                a = 1
            }

            override fun next(): IntRange {
                if (a == -1)
                    a()

                if (a == 0)
                    throw NoSuchElementException()

                // Clearing the cache makes the next hasNext or next compute a new range.
                val result = d as IntRange
                d = null
                a = -1
                return result
            }

            override fun hasNext(): Boolean {
                if (a == -1)
                    a()
                return a == 1
            }
        }
    }
}
