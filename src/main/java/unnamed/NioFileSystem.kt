/*
 * File system built on java.nio.file: move renames atomically and maps NIO exceptions to java.io
 * ones. stat reads basic attributes without following links and turns them into FileMetadata,
 * returning null for a path it cannot read.
 */
package unnamed

import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime

open class NioFileSystem : FileSystem() {
    override fun move(source: Path2, target: Path2) {
        try {
            Files.move(source.toNioPath(),
                target.toNioPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (e: NoSuchFileException) {
            // A missing source surfaces as FileNotFoundException carrying the NIO message.
            throw FileNotFoundException(e.message)
        } catch (_: UnsupportedOperationException) {
            throw IOException("atomic move not supported")
        }
    }

    override fun stat(path: Path2): FileMetadata? {
        return toFileMetadata(path.toNioPath())
    }

    fun toFileMetadata(nioPath: Path): FileMetadata? {
        val attributes = try {
            Files.readAttributes(nioPath,
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS)
        } catch (e: FileSystemException) {
            // Any file system error, including a missing path, gives null instead of an exception.
            return null
        }

        // NOFOLLOW_LINKS makes the attributes describe the link itself, so its target is read
        // separately and converted to Path2.
        val symlinkTarget = if (attributes.isSymbolicLink)
            Files.readSymbolicLink(nioPath)?.let { path -> with(Path2) { path.fromNioPath() } }
        else
            null

        return FileMetadata(
            isRegularFile = attributes.isRegularFile,
            isDirectory = attributes.isDirectory,
            symlinkTarget = symlinkTarget,
            size = attributes.size(),
            createdAtMillis = attributes.creationTime()?.run { toEpochMillis() },
            lastModifiedAtMillis = attributes.lastModifiedTime()?.run { toEpochMillis() },
            lastAccessedAtMillis = attributes.lastAccessTime()?.run { toEpochMillis() },
        )
    }

    /**
     * A zero time is treated as unknown: a file system that reports 0 ms for creation time yields
     * a null createdAtMillis.
     */
    fun FileTime.toEpochMillis(): Long? = toMillis().takeIf { it != 0L }

    override fun toString() = "NioSystemFileSystem"
}
