/*
 * Writes bytes taken from a Buffer2's segment chain to an OutputStream, checking the timeout
 * before each chunk.
 */
package unnamed

import java.io.OutputStream

/**
 * A [Sink] that writes to an [OutputStream].
 */
internal class OutputStreamSink(
    private val out: OutputStream,
    private val timeout: Timeout
) : Sink {

    /**
     * Consumes byteCount bytes from the front of source one segment at a time. For example, 10
     * bytes with a 6-byte head writes 6, recycles the drained head, then writes 4 from the next
     * segment.
     */
    override fun write(source: Buffer2, byteCount: Long) {
        IdSettingsChecker.checkOffsetAndCount(source.size, 0, byteCount)
        var remaining = byteCount
        while (remaining > 0) {
            timeout.throwIfReached()
            val head: Segment = source.head!!
            val toCopy: Int = minOf(remaining, (head.limit - head.pos).toLong()).toInt()
            out.write(head.data, head.pos, toCopy)

            head.pos += toCopy
            remaining -= toCopy
            source.size -= toCopy

            if (head.pos == head.limit) {
                source.head = head.pop()
                SegmentPool.recycle(head)
            }
        }
    }

    override fun flush() {
        out.flush()
    }

    override fun close() {
        out.close()
    }

    override fun timeout(): Timeout {
        return timeout
    }

    override fun toString(): String {
        return "sink($out)"
    }
}
