/*
 * Wraps a source and checks that the total number of bytes read matches expectedLength, throwing
 * an IOException when the stream is too short or too long. With exact set, each read is capped at
 * the remaining count, and end-of-data is reported as soon as that count reaches zero.
 */
package unnamed

import java.io.IOException
import kotlin.math.min

class FixedLengthSource constructor(
    delegate: SourceDelegate,
    val expectedLength: Long,
    val exact: Boolean
) : ForwardingSource(delegate) {

    private var bytesRead = 0L

    @Throws(IOException::class)
    override fun read(sink: Buffer2, byteCount: Long): Long {
        val toRead = when {
            bytesRead > expectedLength -> 0L
            exact -> when (val remaining = expectedLength - bytesRead) {
                0L -> return -1L
                else -> min(byteCount, remaining)
            }
            else -> byteCount
        }
        val read = super.read(sink, toRead)
        if (read != -1L) bytesRead += read

        // Example: expected 100, not exact, 90 bytes read so far; a read of 20 brings the total to
        // 110, so the 10 extra bytes are cut from the sink and the exception reports 110.
        if ((bytesRead < expectedLength && read == -1L) || (bytesRead > expectedLength)) {
            if (read > 0L && bytesRead > expectedLength) {
                skipRemaining(sink, sink.size - (bytesRead - expectedLength))
            }
            throw IOException("expected $expectedLength bytes but got $bytesRead")
        }

        return read
    }

    // sink を先頭 byteCount バイトだけ残して切り詰める
    private fun skipRemaining(sink: Buffer2, byteCount: Long) {
        val skip = Buffer2()
        skip.writeAll(sink)
        sink.write(skip, byteCount)
        skip.clear()
    }

}
