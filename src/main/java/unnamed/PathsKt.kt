/*
 * Joins, parses and inspects paths that may use either slash or backslash as separator. The core
 * is buildPath, which works in three steps. It first turns the leading separators into a root: two
 * backslashes stay as a UNC-style prefix, any other run becomes one separator, and with none a
 * drive prefix such as C:\ is detected. It then collects the remaining segments, drops DOT and
 * Kv.e ones and, when normalize is set, folds '..' into the segment before it. Finally it joins
 * everything with one common separator. resolve and toPath feed text into buildPath, while
 * findSeparator, computeRootLength, endsWithDotDotSegment and indexOfFirstSeparator answer
 * questions about an existing path.
 */
package unnamed

@JvmField
val SLASH: Kv = Kv.d.c("/")

@JvmField
val BACKSLASH: Kv = Kv.d.c("\\")

/**
 * Holds both separators together and is what buildPath passes when it looks for the next segment
 * boundary.
 */
@JvmField
val SLASH_BACKSLASH: Kv = Kv.d.c("/\\")

@JvmField
val DOT: Kv = Kv.d.c(".")

@JvmField
val DOT_DOT: Kv = Kv.d.c("..")

/**
 * These getters and the one-line functions below them only return a constant or forward to the
 * named helper further down.
 */
fun getSlash(): Kv = SLASH

fun getBackslash(): Kv = BACKSLASH

fun getDot(): Kv = DOT

fun getDotDot(): Kv = DOT_DOT

fun indexOfSeparator(path: vd0): Int = indexOfFirstSeparator(path)

fun getSeparator(path: vd0): Kv? = findSeparator(path)

fun vd0.endsWithDotDot(): Boolean = endsWithDotDotSegment()

fun vd0.getRootLength(): Int = computeRootLength()

fun String.toSeparator(): Kv = separatorFromString()

fun vd0.resolve(
    child: vd0,
    normalize: Boolean
): vd0 {
    // 子が絶対パスかドライブ文字を持つ場合は、そのまま使用してください。
    if (child.e() || child.p() != null) return child

    // The parent's separator wins, then the child's, then the default. So "a\b" joined with "c"
    // uses a backslash.
    val separator = findSeparator(this) ?: findSeparator(child) ?: vd0.c.separatorFromString()

    val source = jv().apply {
        q(this@resolve.b())
        if (p0() > 0L) q(separator) // 親が空でない場合のみ区切り記号を挟みます。
        q(child.b())
    }
    // The joined text is parsed again, so with normalize the parent "a/b" and the child "../c"
    // give "a/c".
    return source.buildPath(normalize)
}

fun String.toPath(normalize: Boolean): vd0 {
    return jv().p(this)
        .buildPath(normalize)
}

/**
 * バッファの内容をパスに変換します。normalizeがtrueの場合は`..`を解決します。
 */
@Suppress("complexity")
fun jv.buildPath(normalize: Boolean): vd0 {
    val result = jv()
    var commonSeparator: Kv? = null
    var segmentSeparatorsCount = 0

    // Every leading separator is counted, but only the first one sets commonSeparator. So "/\x"
    // counts 2 with SLASH and is not treated as UNC.
    while (this.Z(0L, SLASH) || this.Z(0L, BACKSLASH)) {
        val nextSeparator = this.readByte()
        if (commonSeparator == null) commonSeparator = separatorFromByte(nextSeparator)
        segmentSeparatorsCount++
    }

    // This is true only for two or more leading backslashes, as in "\\srv\share". "//srv" still
    // keeps a single slash.
    val rootSlashesCount =
        segmentSeparatorsCount >= 2 && commonSeparator == BACKSLASH

    if (rootSlashesCount) {
        result.q(commonSeparator!!)
        result.q(commonSeparator)
    } else if (segmentSeparatorsCount > 0) {
        // 先頭の区切り記号を1つだけ残す
        result.q(commonSeparator!!)
    } else {
        // Detect Windows volume root, e.g. C:\
        val indexOfFirstSeparatorOrVolumeColon = V(SLASH_BACKSLASH)
        // With no leading separator, the first separator found later in the text sets
        // commonSeparator. A path with none falls back to vd0.c.separatorFromString().
        if (commonSeparator == null) {
            commonSeparator = if (indexOfFirstSeparatorOrVolumeColon == -1L) {
                vd0.c.separatorFromString()
            } else {
                separatorFromByte(this.D(indexOfFirstSeparatorOrVolumeColon))
            }
        }

        // For "C:/x" the separator is SLASH, so no drive prefix is written and "C:" becomes an
        // ordinary segment.
        if (isWindowsVolumeRoot(this, commonSeparator)) {
            if (indexOfFirstSeparatorOrVolumeColon == 2L) {
                // e.g. C:\
                result.q(this.N(3L))
            } else {
                // e.g. C:
                result.q(this.N(2L))
            }
        }
    }

    // Any prefix written above marks the path as rooted, so '..' can never climb above it.
    val hasForwardSegmentBeforePrefix = result.p0() > 0L
    val segments = mutableListOf<Kv>()
    while (!O()) {
        val segment = run {
            val nextSegmentDelimiterIndex = V(SLASH_BACKSLASH)
            if (nextSegmentDelimiterIndex == -1L) {
                return@run this.j0()
            }

            val segment = this.N(nextSegmentDelimiterIndex)
            this.readByte() // drop separator itself
            return@run segment
        }

        when (segment) {
            DOT_DOT -> {
                // A rooted path with nothing left to pop drops the '..', so "/../a" becomes "/a".
                if (hasForwardSegmentBeforePrefix && segments.isEmpty()) {
                    continue
                }
                // A segment is popped only when the path is rooted or the previous segment is a
                // real name. So "a/b/../c" gives "a/c" while "../../x" keeps both '..'. Without
                // normalize every '..' is kept.
                if (normalize && (hasForwardSegmentBeforePrefix || (segments.isNotEmpty() && segments.last() != DOT_DOT))) {
                    // In this case the '..' is neither popped nor appended, so "\\srv\..\x" ends
                    // as srv then x.
                    if (rootSlashesCount && segments.size == 1) {
                        // UNCパスの最初のセグメントは削除しない
                    } else {
                        segments.removeLast()
                    }
                } else {
                    segments.add(segment)
                }
            }
            DOT, Kv.e -> continue
            else -> segments.add(segment)
        }
    }

    // Segments are rejoined with commonSeparator only, so the mixed "a\b/c" comes out as "a\b\c".
    for (i in 0..segments.lastIndex) {
        if (i > 0) {
            result.q(commonSeparator!!)
        }
        result.q(segments[i])
    }

    if (result.p0() == 0L) {
        result.q(DOT) // 空のパスの代わりにドットを返します。
    }

    return vd0(result.j0())
}

/**
 * Only the two separator bytes are accepted; any other byte throws IllegalArgumentException, and
 * separatorFromString treats strings the same way.
 */
fun separatorFromByte(byte: Byte): Kv = when (byte) {
    '/'.code.toByte() -> SLASH
    '\\'.code.toByte() -> BACKSLASH
    else -> throw IllegalArgumentException("not a directory separator: $byte")
}

fun String.separatorFromString(): Kv = when (this) {
    "/" -> SLASH
    "\\" -> BACKSLASH
    else -> throw IllegalArgumentException("not a directory separator: $this")
}

/**
 * SLASH is checked first, so a path containing both separators reports SLASH.
 */
fun findSeparator(path: vd0): Kv? = when {
    Kv.n(path.b(), SLASH, 0, 2, null) != -1 -> SLASH
    Kv.n(path.b(), BACKSLASH, 0, 2, null) != -1 -> BACKSLASH
    else -> null
}

/**
 * This is true for ".." alone or for ".." right after a separator: "a/.." counts, "x.." does not.
 */
fun vd0.endsWithDotDotSegment(): Boolean = with(b()) {
    e(DOT_DOT) && (z() == 2
            || u(z() - 3, SLASH, 0, 1)
            || u(z() - 3, BACKSLASH, 0, 1))
}

/**
 * @return ルート部分の長さ、ルートがない場合は-1
 */
fun vd0.computeRootLength(): Int {
    // For example, "/x" and "\x" give 1, "C:\x" gives 3, and "C:/x", "x" and an empty path give
    // -1.
    val bytes = b()
    if (bytes.z() == 0) return -1

    if (bytes.f(0) == '/'.code.toByte()) return 1
    if (bytes.f(0) == '\\'.code.toByte()) {
        // After a double backslash the root runs up to the next backslash from index 2:
        // "\\srv\share" gives 5, and "\\srv" with no further backslash gives its full length, 5.
        if (bytes.z() > 2 && bytes.f(1) == '\\'.code.toByte()) {
            val uncRootMarkerIndex = bytes.l(BACKSLASH, 2)
            return if (uncRootMarkerIndex == -1) bytes.z() else uncRootMarkerIndex
        }
        return 1
    }
    // A drive root needs an ASCII letter, a colon and a backslash; a forward slash after the colon
    // does not count.
    if (bytes.z() > 2 && bytes.f(1) == ':'.code.toByte() && bytes.f(2) == '\\'.code.toByte()) {
        val c = bytes.f(0).toInt().toChar()
        if (c in 'a'..'z'|| c in 'A'..'Z') return 3
    }
    return -1
}
fun isWindowsVolumeRoot(source: jv, separator: Kv): Boolean {
    // This is true only when the separator is BACKSLASH and the text starts with an ASCII letter
    // followed by ':'. "1:" and "C:" under SLASH both fail.
    if (separator != BACKSLASH) return false
    // e.g. C:\
    if (source.p0() < 2L) return false
    if (source.D(1L) != ':'.code.toByte()) return false
    val c = source.D(0L).toInt().toChar()
    return c in 'a'..'z' || c in 'A'..'Z'
}

/**
 * 区切り記号のインデックス.
 * 存在しない場合 -1
 */
fun indexOfFirstSeparator(path: vd0): Int {
    // SLASH is searched first; BACKSLASH is only searched when no SLASH is found.
    val index = Kv.s(path.b(), SLASH, 0, 2, null)
    if (index != -1) return index
    return Kv.s(path.b(), BACKSLASH, 0, 2, null)
}
