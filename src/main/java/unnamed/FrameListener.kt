/*
 * Callback contract for frames received on numbered streams, covering request and response
 * headers, data and stream resets. It has a shared NO_OP instance that accepts all of them.
 */
package unnamed

interface FrameListener {
    /** Handles request headers received for a stream.  */
    fun onRequestHeaders(streamId: Int, requestHeaders: List<*>): Boolean

    /** Receive response headers.  */
    fun onResponseHeaders(streamId: Int, responseHeaders: List<*>, inFinished: Boolean): Boolean

    /** Receive a data frame.  */
    fun onData(streamId: Int, source: BufferedSource, length: Int, inFinished: Boolean): Boolean

    /** A peer terminated a stream.  */
    fun onRstStream(streamId: Int, errorCode: ErrorCode)
    companion object {
        // JvmField exposes NO_OP as a static field to Java callers, and its Boolean callbacks all
        // return true.
        @JvmField
        val NO_OP: FrameListener = object : FrameListener {
            override fun onRequestHeaders(streamId: Int, requestHeaders: List<*>): Boolean {
                return true
            }

            override fun onResponseHeaders(streamId: Int, responseHeaders: List<*>, inFinished: Boolean): Boolean {
                return true
            }

            override fun onData(streamId: Int, source: BufferedSource, length: Int, inFinished: Boolean): Boolean {
                // Skipping the length bytes leaves the source positioned past this frame's
                // payload, even though the data is dropped.
                source.skip(length.toLong())
                return true
            }

            override fun onRstStream(streamId: Int, errorCode: ErrorCode) {}
        }
    }
}
