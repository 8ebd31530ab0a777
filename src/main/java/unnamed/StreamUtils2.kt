/*
 * copyTo pumps bytes in buffer-sized chunks until read returns -1 and returns the total as a Long.
 * readBytes collects everything into a memory buffer presized from available(). Neither closes a
 * stream.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

@Throws(IOException::class)
fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var bytesCopied: Long = 0
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}

@Throws(IOException::class)
fun InputStream.readBytes(): ByteArray {
    val buffer = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, available()))
    copyTo(buffer)
    return buffer.toByteArray()
}
