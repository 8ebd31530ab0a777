/*
 * Adapts a RandomAccessFile to RandomAccessBase positional reads and writes; every method is
 * synchronized because each call seeks the shared file pointer before reading or writing.
 */
package unnamed

import java.io.RandomAccessFile

class RandomAccessFileHandle(
  readWrite: Boolean,
  val file: RandomAccessFile
) : RandomAccessBase(readWrite) {

  @Synchronized

  override fun size() = file.length()

  @Synchronized

  override fun write(position: Long, array: ByteArray, offset: Int, length: Int) {
    file.seek(position)
    file.write(array, offset, length)
  }

  @Synchronized

  override fun close() {
    file.close()
  }

  @Synchronized

  override fun flush() {
    file.fd.sync()
  }

  @Synchronized

  override fun read(position: Long, array: ByteArray, offset: Int, length: Int): Int {
    file.seek(position)

    var total = 0
    loop@ while (total < length) {
      val read = file.read(array, offset + total, length - total)
      when {
        read == -1 -> {
          if (total == 0) {
            return -1
          } else {
            break@loop
          }
        }
      }
      total += read
    }

    return total
  }
}
