/*
 * Encodes bytes as Base64 text using a caller-supplied table that maps each 6-bit index to an
 * output byte. Each full 3-byte group becomes four bytes, and a 1- or 2-byte tail is padded with
 * '='.
 */
package unnamed

/**
 * map のアルファベットで Base64 エンコードする。
 */
fun ByteArray.encode(map: ByteArray = standardAlphabet): String {
    // The output length rounds the input up to whole 3-byte groups at four bytes each: 4 input
    // bytes give 8, and an empty array gives an empty result.
    val out = ByteArray(((size + 2) / 3) * 4)
    // limit marks the end of the last full group. For size 7 it is 6, which leaves a 1-byte tail.
    val limit = size - (size % 3)
    var src = 0
    var dst = 0
    while (src < limit) {
        val b0 = this[src++]
        val b1 = this[src++]
        val b2 = this[src++]
        // Masking with 0xff stops a negative byte from sign-extending before the shift, so every
        // index stays in 0..63.
        out[dst++] = map[(b0.toInt() and 0xff) shr 2]
        out[dst++] = map[((b0.toInt() and 0x03) shl 4) or ((b1.toInt() and 0xff) shr 4)]
        out[dst++] = map[((b1.toInt() and 0x0f) shl 2) or ((b2.toInt() and 0xff) shr 6)]
        out[dst++] = map[b2.toInt() and 0x3f]
    }
    when(size - limit) {
        1 -> {
            val b0 = this[src]
            out[dst++] = map[(b0.toInt() and 0xff) shr 2]
            out[dst++] = map[(b0.toInt() and 0x03) shl 4]
            out[dst++] = '='.code.toByte()
            out[dst] = '='.code.toByte()
        }
        2 -> {
            val b0 = this[src++]
            val b1 = this[src]
            out[dst++] = map[(b0.toInt() and 0xff) shr 2]
            out[dst++] = map[((b0.toInt() and 0x03) shl 4) or ((b1.toInt() and 0xff) shr 4)]
            out[dst++] = map[(b1.toInt() and 0x0f) shl 2]
            out[dst] = '='.code.toByte()
        }
    }
    return out.toUtf8String()
}

val standardAlphabet =
    Base64
        .encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/")
        .data

val urlSafeAlphabet =
    Base64
        .encodeUtf8("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_")
        .data
