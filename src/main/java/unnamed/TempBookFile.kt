/*
 * Manages per-content temporary files in a hidden .tmp folder under the app's external Books
 * directory. The folder is created on construction, and the class offers path, size, existence and
 * deletion helpers.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log
import java.io.File

class TempBookFile @JvmOverloads constructor(val contentId: String? = null) {
    init {
        val dir = getTempDir()
        if (! dir.exists())
            dir.mkdirs()
    }

    /**
     * Without a contentId, string concatenation makes the name tmp_null.
     */
    fun getTempPath(): String = getTempDir().path + "/tmp_" + contentId

    /**
     * Reports 0 for a missing file instead of reading its length.
     */
    fun getTempFileLength(): Long = if (tempFileExists()) getTempFile().length() else 0

    fun tempFileExists(): Boolean = getTempFile().exists()

    fun clearTempDir() {
        val dir = getTempDir()
        if (! dir.exists())
            return
        dir.deleteRecursively()
    }

    fun deleteTempFile(): Boolean {
        if (tempFileExists()) {
            Log.v("delete contentId: $contentId")
            return getTempFile().delete()
        }
        return false
    }

    fun getTempDir(): File = File(MyApplication.getInstance().getExternalFilesDir("Books"), ".tmp")

    fun getTempFile(): File = File(getTempPath())
}
