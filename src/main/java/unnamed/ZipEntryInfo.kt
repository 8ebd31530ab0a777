/*
 * Holds one zip entry's metadata under its canonical path; unset numbers default to -1, dataOffset
 * to null, and children starts empty.
 */
package unnamed

import okio.Path

class ZipEntryInfo(
    val canonicalPath: Path,
    val directory: Boolean = false,
    val comment: String = "",
    val lastModified: Long = -1L,
    val uncompressedSize: Long = -1L,
    val compressedSize: Long = -1L,
    val diskNumber: Int = -1,
    val dataOffset: Long? = null,
    val headerOffset: Long = -1L,
) {
    val children = mutableListOf<Any?>()
}
