/*
 * Defines a closeable response body backed by a buffered source. Every factory function ends in
 * create, which returns an anonymous subclass that reports the given type, length and source.
 */
package unnamed

import java.io.Closeable

abstract class ResponseBody : Closeable {
    abstract fun contentType(): MediaType?
    abstract fun contentLength(): Long
    abstract fun source(): BufferedSource

    override fun close() {
        closeQuietly(source())
    }

    companion object {
        @JvmStatic
        fun createBody(mediaType: MediaType?, length: Long, content: BufferedSource): ResponseBody {
            return newBody(mediaType, length, content)
        }

        fun fromBytes(bs: ByteArray, mediaType: MediaType? = null): ResponseBody {
            // The length comes from the array size, so a 5-byte array reports a contentLength of
            // 5.
            return create(Buffer().write(bs), mediaType, bs.size.toLong())
        }

        /**
         * createBody and newBody only reorder their arguments into create's order: source first,
         * then type, then length.
         */
        fun newBody(mediaType: MediaType?, length: Long, content: BufferedSource): ResponseBody {
            return create(content, mediaType, length)
        }

        fun create(content: BufferedSource, mediaType: MediaType?, length: Long): ResponseBody {
            return object : ResponseBody() {
                override fun contentType(): MediaType? {
                    return mediaType
                }

                override fun contentLength(): Long {
                    return length
                }

                override fun source(): BufferedSource {
                    return content
                }
            }
        }
    }
}
