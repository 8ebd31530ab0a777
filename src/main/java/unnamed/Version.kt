/*
 * Three-part version packed into one integer code, which drives comparison, equality and hashing.
 */
package unnamed

/**
 * バージョン
 *
 * @property code バージョンコード
 */
class Version(val major: Int, val minor: Int, val patch: Int) : Comparable<Version> {

    companion object {
        val ZERO = Version(0, 0, 0)
    }

    /**
     * Computed during construction, so out-of-range parts make the constructor throw.
     */
    val code: Int = pack(major, minor, patch)

    /**
     * バージョン比較
     *
     * @param other 比較対象バージョン
     * @return compareToと同等
     */
    fun compareVersion(other: Version) = code - other.code

    /**
     * メジャー、マイナー、パッチからバージョンコードを取得
     *
     * @return バージョンコード
     */
    fun pack(major: Int, minor: Int, patch: Int): Int {
        // Each part must fit in 8 bits; for example, 1.2.3 packs to 65536 + 512 + 3 = 66051.
        if (major !in 0..255 || minor !in 0..255 || patch !in 0..255) {
            throw IllegalArgumentException("Version components are out of range: $major.$minor.$patch")
        }
        return (major shl 16) + (minor shl 8) + patch
    }

    override operator fun compareTo(other: Version): Int {
        // Codes stay below 2^24, so the subtraction cannot overflow and its sign orders the
        // versions.
        return compareVersion(other)
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is Version && code == other.code
    }

    override fun hashCode(): Int {
        return code
    }

    override fun toString(): String = "$major.$minor.$patch"

}
