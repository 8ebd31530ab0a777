/*
 * Reads a BufferedReader lazily, one line per element. hasNext reads one line ahead and keeps it
 * until next hands it out. Every iterator shares the same reader, so a second iteration continues
 * where the first one stopped.
 */
package unnamed

import java.io.BufferedReader

class LineSequence(private val reader: BufferedReader) : Sequence<String> {
    override fun iterator() = object : Iterator<String> {
        var nextLine: String? = null
        var done = false

        override fun hasNext(): Boolean {
            if (nextLine == null && !done) {
                nextLine = reader.readLine()
                // done stops any further readLine calls once the reader has reported the end.
                if (nextLine == null) done = true
            }
            return nextLine != null
        }

        override fun next(): String {
            if (!hasNext()) throw NoSuchElementException()
            val answer = nextLine
            nextLine = null
            // nextLine is null only when there are no more lines
            return answer!!
        }
    }
}
