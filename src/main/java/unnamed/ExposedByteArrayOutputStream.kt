/*
 * Exposes the live internal buffer. Only the first size() bytes hold written data.
 */
package unnamed

import java.io.ByteArrayOutputStream

class ExposedByteArrayOutputStream(size: Int) : ByteArrayOutputStream(size) {
    val buffer: ByteArray
        get() = this.buf
}
