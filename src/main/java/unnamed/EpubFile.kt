/*
 * Keeps an EPUB for one content ID at a fixed path in a ".contents" subdirectory of the app's
 * external "Books" files directory. It also offers existence checks, deletion and a move-in that
 * restores any previous file when the move fails. Every path comes from getEpubPath, which creates
 * the directory when it is absent.
 */
package unnamed

import com.google.common.io.Files
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log
import java.io.File

class EpubFile(contentId: String){
    private val contentId = contentId

    fun getEpubPath() : String {
        val context = MyApplication.getInstance()
        val storeDir = context.getExternalFilesDir("Books")
        val contentsDir = File(storeDir, ".contents")
        if (!contentsDir.exists()) {
            contentsDir.mkdirs()
        }
        // For content ID "123" the path ends in "Books/.contents/123.epub".
        return "${contentsDir.path}/$contentId.epub"
    }

    fun clearContentsDirectory() {
        val context = MyApplication.getInstance()
        val storeDir = context.getExternalFilesDir("Books")
        val directoryPath = File(storeDir, ".contents")

        if (!directoryPath.exists()) {
            Log.v("epub directoryPath not exist.")
            return
        }

        // This removes ".contents" itself as well, and the next getEpubPath call recreates it.
        deleteRecursively(directoryPath)
    }

    fun deleteRecursively(file: File) {
        if (file.isDirectory) {
            // Children are deleted first because java.io.File.delete does not remove a non-empty
            // directory.
            file.listFiles()?.forEach { deleteRecursively(it) }
        }
        file.delete()
    }

    fun deleteEpub() : Boolean {
        val file = File(getEpubPath())
        return file.delete()
    }

    fun isDownloaded(): Boolean {
        val originPath = getEpubPath()
        return File(originPath).exists()
    }

    fun getFilePath(): String {
        return getEpubPath()
    }

    fun moveEpubFrom(originLocation: String) : Boolean {
        val originPath = getEpubPath()
        val originFile = File(originPath)

        // An existing file at the target is set aside first and restored if the move fails.
        val backupFile = File("$originPath.bak")
        if (originFile.exists()) {
            originFile.renameTo(backupFile)
        }

        return try {
            Files.move(File(originLocation), originFile)
            // The backup, "123.epub.bak" for ID "123", is needed only until the move succeeds.
            backupFile.delete()
            true
        } catch (exception: Exception) {
            if (backupFile.exists()) {
                backupFile.renameTo(originFile)
            }
            false
        }
    }
}
