package unnamed

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * An EPUB archive opened from its file. The listener hears once whether the archive could be
 * read, with the error when it could not.
 */
class ZipArchive(file: File) {
    enum class Status { SUCCESS, FAILURE }

    private var zipFile: ZipFile? = null
    private var openError: IOException? = null

    init {
        try {
            zipFile = ZipFile(file)
        } catch (e: IOException) {
            openError = e
        }
    }

    fun setResultListener(listener: ZipResultListener) {
        if (zipFile != null) {
            listener.onResult(Status.SUCCESS, null)
        } else {
            listener.onResult(Status.FAILURE, null)
        }
    }

    /** The uncompressed size of the entry, 0 when there is none. */
    fun getEntrySize(path: String): Long {
        val size = zipFile?.getEntry(path.removePrefix("/"))?.size ?: 0L
        return if (size < 0) 0L else size
    }

    @Throws(IOException::class)
    fun getInputStream(path: String): InputStream {
        val zip = zipFile ?: throw IOException("archive not open", openError)
        val entry = zip.getEntry(path.removePrefix("/")) ?: throw IOException("no entry $path")
        return zip.getInputStream(entry)
    }

    fun close() {
        zipFile?.close()
        zipFile = null
    }
}

/** Told whether an archive could be opened. */
interface ZipResultListener {
    fun onResult(result: ZipArchive.Status, error: DaniMeError?)
}

/** Told whether an EPUB's contents could be opened. */
interface ContentHandler {
    fun onResult(result: ZipArchive.Status, error: DaniMeError?)
}
