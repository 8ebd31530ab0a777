package unnamed

val HEX_DIGITS: ByteArray = toBytes("0123456789abcdef")

/**
 * Reads the bytes up to [newlineIndex] as a line and skips the line break,
 * dropping a carriage return that precedes it.
 */
fun Buffer2.readLine(newlineIndex: Long): String {
    val str: String
    if (newlineIndex > 0L) {
        val carriageReturnIndex = newlineIndex - 1
        // 13 is a carriage return. For "ab\r\n" the newline index is 3, so "ab" is read and two
        // bytes are skipped.
        if (getByte(carriageReturnIndex).toInt() == 13) {
            str = readUtf8(carriageReturnIndex)
            skip(2L)
            return str
        }
    }
    str = readUtf8(newlineIndex)
    skip(1L)
    return str
}
