/*
 * Reads entries of a downloaded EPUB as a zip archive, and deletes downloaded books. The secondary
 * constructor opens the archive only after confirming the content is downloaded. close,
 * getEntrySize, openStream and setListener need that archive, so a reader from the no-argument
 * constructor should only call deleteContent and hasContent.
 */
package unnamed

import com.ixvano.android.danimeapp.log.Log
import java.io.File
import java.io.IOException
import java.io.InputStream

class EpubContentReader() {

    private lateinit var mZipFile: ZipArchive

    @Throws(Exception::class)
    constructor(
        epubPath: String,
        contentId: String,
    ) : this() {
        // Throws before opening epubPath when contentId has no downloaded file.
        if (!hasContent(contentId)) {
            throw Exception("Not found file!")
        }
        val epubFile = File(epubPath)
        mZipFile = ZipArchive(epubFile)
    }

    fun close() {
        mZipFile.close()
    }

    fun deleteContent(contentId: String): Boolean {
        var result = true

        val epubFile = EpubFile(contentId)
        if (!epubFile.isDownloaded()) {
            Log.v("Book deleteContent directory not exit. contentId:$contentId")
            // Nothing downloaded counts as a successful delete.
            return true
        }

        // remove license.
        val drmFile = File(epubFile.getFilePath())
        // License removal is attempted and logged, but its outcome never changes the return value.
        if (DrmManager().prepare(drmFile)) {
            Log.v("Book remove license -> success. path: ${drmFile.absolutePath}")
        } else {
            Log.v("Book remove license -> fail. path: ${drmFile.absolutePath}")
        }

        // The analyzed cache is removed only after the EPUB is deleted, and its delete result
        // becomes the return value.
        if (epubFile.deleteEpub()) {
            val cache = AnalyzedCache(contentId)
            if (cache.exists()) {
                result = cache.delete()
            }
        } else {
            result = false
        }

        return result
    }

    fun hasContent(contentId: String): Boolean {
        return EpubFile(contentId).isDownloaded()
    }

    fun getEntrySize(path: String): Long {
        val size = mZipFile.getEntrySize(path)
        // A zero size is reported as -1.
        return if (size == 0L) -1 else size
    }

    @Throws(IOException::class)
    fun openStream(path: String): InputStream? {
        val inputStream = mZipFile.getInputStream(path)
        // A stream with no available bytes is closed here and null is returned, so callers only
        // close streams they receive.
        if (inputStream.available() != 0) return inputStream
        inputStream.close()
        return null
    }

    fun setListener(handler: ContentHandler) {
        mZipFile.setResultListener(ResultListenerAdapter(handler))
    }

    /**
     * Passes each archive result and error unchanged to the ContentHandler.
     */
    class ResultListenerAdapter(private val handler: ContentHandler) :
        ZipResultListener {

        override fun onResult(result: ZipArchive.Status, e: DaniMeError?) {
            handler.onResult(result, e)
        }
    }
}
