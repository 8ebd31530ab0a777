package unnamed

/** Where a reader's page files are read from and dropped, path by path. */
interface FileStore {
    fun readBytes(atPath: String): ByteArray?

    fun deleteFile(atPath: String)
}
