/*
 * Counts how many bytes the chars from beginIndex up to endIndex would take in UTF-8, without
 * encoding them. Chars below 0x80 count 1, below 0x800 count 2, and other non-surrogates count 3.
 * A high surrogate followed by a low one counts 4 for the pair. For example, "aé€" plus one emoji
 * pair gives 1 + 2 + 3 + 4 = 10.
 */
package unnamed

fun utf8Size(string: String, beginIndex: Int = 0, endIndex: Int = string.length): Long {
    var index = beginIndex
    var result = 0L

    // Invalid bounds are rejected up front, so the loop only ever reads indices inside the string.
    if (index < 0) throw IllegalArgumentException("beginIndex < 0: $index")
    if (endIndex < index) throw IllegalArgumentException("endIndex < beginIndex: $endIndex < $index")
    if (endIndex > string.length) throw IllegalArgumentException("endIndex > string.length: $endIndex > ${string.length}")

    while (index < endIndex) {
        val code = string[index].code
        when {
            code < 0x80 -> {
                result++
            }
            code < 0x800 -> {
                result += 2L
            }
            // Everything left outside 0xD800..0xDFFF is a three-byte character. Surrogates fall
            // through to pair handling.
            code < 0xd800 || code > 0xdfff -> {
                result += 3L
            }
            else -> {
                val nextIndex = index + 1
                // Following char, or 0 when the range ends here
                val low = if (nextIndex < endIndex) {
                    string[nextIndex].code
                } else {
                    0
                }
                when {
                    code <= 0xdbff && low in 0xdc00..0xdfff -> {
                        // A valid surrogate pair takes four bytes
                        result += 4L
                        index += 2
                        continue
                    }
                    else -> {
                        // An unpaired surrogate counts as one byte
                        result += 1
                        // Advancing by one leaves the following char to be counted on its own in
                        // the next pass.
                        index = nextIndex
                        continue
                    }
                }
            }
        }
        index++
    }

    return result
}
