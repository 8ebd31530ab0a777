/*
 * Extension helpers for a Reader: copying all its characters to a Writer, reading it line by line
 * and reading its whole text.
 */
package unnamed

import java.io.BufferedReader
import java.io.Reader
import java.io.StringWriter
import java.io.Writer

/**
 * Reads until read() returns -1 and counts what was written. With a bufferSize of 4096, a
 * 10000-character source is written as 4096, 4096 and 1808 characters, and 10000 is returned.
 * Neither this nor readText closes the reader.
 */
fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var charsCopied: Long = 0
    val buffer = CharArray(bufferSize)
    var chars = read(buffer)
    while (chars >= 0) {
        out.write(buffer, 0, chars)
        charsCopied += chars
        chars = read(buffer)
    }
    return charsCopied
}

// Reads every line and closes the reader afterwards.
fun Reader.forEachLine(action: (String) -> Unit): Unit =
    buffered().use { it.lineSequence().forEach(action) }

fun Reader.readLines(): List<String> {
    val result = ArrayList<String>()
    forEachLine { result.add(it) }
    return result
}

fun Reader.readText(): String {
    val to = StringWriter()
    this.copyTo(to)
    return to.toString()
}

fun BufferedReader.lineSequence(): Sequence<String> {
    // constrainOnce makes a second iteration of the sequence throw IllegalStateException.
    return LineSequence(this).constrainOnce()
}
