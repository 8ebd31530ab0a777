/*
 * Identity checks against the closed sentinel, and a cast to Segment that rejects that sentinel
 * with IllegalStateException.
 */
package unnamed

object SegmentUtils {
    fun unwrap(value: Any?): Any? = value

    fun asSegment(value: Any?): Segment {
        if (value === SegmentSentinels.closed()) {
            throw IllegalStateException("Does not contain segment")
        }
        return value as Segment
    }

    fun isClosed(value: Any?): Boolean = value === SegmentSentinels.closed()
}
