/*
 * Holds byte-level text helpers: a UTF-8 scanner, a buffer write helper, and hex digit tables and
 * parsing. The scanner maps a code point index to a UTF-16 offset and rejects malformed or
 * control-character input. It walks the bytes once, keeps three counters, and returns as soon as
 * the requested code point is reached.
 */
package unnamed

/**
 * Lowercase hex characters indexed by nibble value 0..15.
 */
internal val HEX_DIGITS = charArrayOf(
  '0', '1', '2', '3', '4', '5', '6', '7',
  '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
)

/**
 * UTF-8 のバイト列で [index] 番目のコードポイントが, UTF-16 の何文字目から始まるかを返す.
 *
 * 以下の場合は無効とする.
 * - 改行(LF, CR)以外の制御コード(U+0000..U+001F, U+007F..U+009F)がある.
 * - 置換文字(U+FFFD)がある.
 * - UTF-8 として正しくないバイト列がある.
 *
 * @param index コードポイント単位の位置
 * @return UTF-16 の文字数単位の位置. [index] に達する前に無効なデータがある場合は -1.
 *   [index] がコードポイント数以上の場合は全体の UTF-16 文字数
 */
private fun ByteArray.utf8CharOffset(index: Int): Int {
  val limit = size
  var offset = 0
  var currentIndex = 0
  // offset is the byte position, currentIndex the UTF-16 units so far, and checking the code
  // points seen. The index test comes before validation, so an invalid character at exactly index
  // still returns its offset.
  var checking = 0
  while (offset < limit) {
    val c = this[offset].toInt()

    when {
      // Bytes are signed, so a non-negative value is a single-byte ASCII character, and each one
      // adds one UTF-16 unit.
      c >= 0 -> {
        // 0xxxxxxx
        if(checking++ == index) return currentIndex
        if((c != '\n'.code && c != '\r'.code && (c in 0 until 0x20 || c in 0x7f until 0xa0)) || c == 0xfffd) return -1
        currentIndex += if(c < 0x10000) 1 else 2
        offset++

        while (offset < limit) {
          // ASCII 文字が続く間はまとめて処理する.
          val b = this[offset].toInt()
          if (b < 0) {
            break
          }
          offset++
          if(checking++ == index) return currentIndex
          if((b != '\n'.code && b != '\r'.code && (b in 0 until 0x20 || b in 0x7f until 0xa0)) || b == 0xfffd) return -1
          currentIndex += if(b < 0x10000) 1 else 2
        }
        continue
      }

      // Lead-byte tests use the signed value: 0xC3 is -61, and -61 shr 5 is -2, matching 110xxxxx.
      // Continuation bytes and bytes 0xF8 and above match no branch and fall to the final else.
      // Each failure path returns currentIndex when the broken sequence starts at index, else -1.
      c shr 5 == -2 -> {
        // 2 バイト文字の途中でデータ列が終わる場合は無効とする.
        if(offset + 1 >= limit) return if(checking == index) currentIndex else -1
        // 110xxxxx 10xxxxxx
        val b1 = this[offset + 1].toInt()
        if ((b1 and 0xc0) != 0x80) {
          // 次のバイトは 10xxxxxx でなければならない.
          return if(checking == index) currentIndex else -1
        }
        // XOR with 0xf80 cancels the sign-extended bits and the 110/10 marker bits, so C3 A9
        // yields 0xE9.
        val codePoint = b1 xor 0xf80 xor (c shl 6)
        if(codePoint < 0x80) {
          // 1 バイトで表せる値を 2 バイトで表している.
          return if(checking == index) currentIndex else -1
        }

        if(checking++ == index) return currentIndex
        if((codePoint != '\n'.code && codePoint != '\r'.code && (codePoint in 0 until 0x20 || codePoint in 0x7f until 0xa0)) || codePoint == 0xfffd) return -1
        currentIndex += if(codePoint < 0x10000) 1 else 2
        offset += 2
      }

      c shr 4 == -2 -> {
        // 3 バイト文字の途中でデータ列が終わる場合は無効とする.
        if(offset + 2 >= limit) return if(checking == index) currentIndex else -1
        // 1110xxxx 10xxxxxx 10xxxxxx
        val b1 = this[offset + 1].toInt()
        if ((b1 and 0xc0) != 0x80) {
          // 次のバイトは 10xxxxxx でなければならない.
          return if(checking == index) currentIndex else -1
        }
        val b2 = this[offset + 2].toInt()
        if ((b2 and 0xc0) != 0x80) {
          // 次のバイトは 10xxxxxx でなければならない.
          return if(checking == index) currentIndex else -1
        }
        // Uses the same XOR technique for three bytes: E3 81 82 yields 0x3042.
        val codePoint = b2 xor 0xfffe1f80.toInt() xor (b1 shl 6) xor (c shl 12)
        if(codePoint < 0x0800) {
          // 2 バイト以下で表せる値を 3 バイトで表している.
          return if(checking == index) currentIndex else -1
        } else if(codePoint in 0xd800 until 0xe000) {
          // サロゲートペアの値は無効文字.
          return if(checking == index) currentIndex else -1
        }

        if(checking++ == index) return currentIndex
        if((codePoint != '\n'.code && codePoint != '\r'.code && (codePoint in 0 until 0x20 || codePoint in 0x7f until 0xa0)) || codePoint == 0xfffd) return -1
        currentIndex += if(codePoint < 0x10000) 1 else 2
        offset += 3
      }

      c shr 3 == -2 -> {
        // 4 バイト文字の途中でデータ列が終わる場合は無効とする.
        if (offset + 3 >= limit) return if(checking == index) currentIndex else -1
        // 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
        val b1 = this[offset + 1].toInt()
        if ((b1 and 0xc0) != 0x80) {
          // 次のバイトは 10xxxxxx でなければならない.
          return if(checking == index) currentIndex else -1
        }
        val b2 = this[offset + 2].toInt()
        if ((b2 and 0xc0) != 0x80) {
          // 次のバイトは 10xxxxxx でなければならない.
          return if(checking == index) currentIndex else -1
        }
        val b3 = this[offset + 3].toInt()
        if ((b3 and 0xc0) != 0x80) {
          // 次のバイトは 10xxxxxx でなければならない.
          return if(checking == index) currentIndex else -1
        }
        val codePoint = b3 xor 0x381f80 xor (b2 shl 6) xor (b1 shl 12) xor (c shl 18)
        if(codePoint > 0x10FFFF) {
          // Unicode に含まれない値.
          return if(checking == index) currentIndex else -1
        } else if(codePoint in 0xd800 until 0xe000) {
          // サロゲートペアの値は無効文字.
          return if(checking == index) currentIndex else -1
        } else if(codePoint < 0x010000) {
          // 3 バイト以下で表せる値を 4 バイトで表している.
          return if(checking == index) currentIndex else -1
        }

        if(checking++ == index) return currentIndex
        if((codePoint != '\n'.code && codePoint != '\r'.code && (codePoint in 0 until 0x20 || codePoint in 0x7f until 0xa0)) || codePoint == 0xfffd) return -1
        // Valid four-byte values are at least 0x10000, so they always take two UTF-16 units.
        currentIndex += if(codePoint < 0x10000) 1 else 2
        offset += 4
      }

      // UTF-8 の先頭バイトとして正しくない.
      else -> return if(checking == index) currentIndex else -1
    }
  }
  // Reached when index is at or past the number of code points; an empty array returns 0.
  return currentIndex
}

/** Writes [byteCount] bytes of this, starting at [offset], into [buffer]. */
public fun ByteData.writeTo(buffer: WriteBuffer, offset: Int, byteCount: Int) {
  buffer.write(data, offset, byteCount)
}

/**
 * Accepts both letter cases, so 'C' and 'c' both give 12; any other character throws.
 */
private fun Char.hexDigitValue(): Int = when(this) {
  in '0'..'9' -> this - '0'
  in 'a'..'f' -> this - 'a' + 10
  in 'A'..'F' -> this - 'A' + 10
  else -> throw IllegalArgumentException("Unexpected hex digit: $this")
}
