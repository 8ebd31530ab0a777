/*
 * Keeps one text string per content ID as a file in a hidden .analyzedCache directory under the
 * app's external Books directory. Each instance is bound to one content ID. getFilePath builds
 * that file's path and creates the directory if needed, and write, read, exists and delete all go
 * through it. clear removes the whole directory, and with it every content ID's file.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log
import java.io.File

class AnalyzedCache(private val contentId: String) {

    fun getFilePath(): String {
        val dir = File(MyApplication.getInstance().getExternalFilesDir("Books"), ".analyzedCache")
        if (!dir.exists()) {
            dir.mkdirs()
        }

        return "${dir.path}/$contentId"
    }

    /**キャッシュファイルの全削除 */
    fun clear() {
        val dir = File(MyApplication.getInstance().getExternalFilesDir("Books"), ".analyzedCache")

        if (!dir.exists()) {
            Log.v("analyzed cache directoryPath not exist.")
            return
        }

        deleteRecursively(dir)
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory.
     */
    fun deleteRecursively(file: File) {
        if (file.isDirectory) {
            for (child in file.listFiles().orEmpty()) {
                deleteRecursively(child)
            }
        }
        file.delete()
    }

    /**
     * Any earlier file is deleted first. Returns false only if the path has no parent or writeText
     * throws.
     */
    fun write(data: String): Boolean {
        val path = getFilePath()
        val file = File(path)

        // すでにファイルが存在する場合は一旦削除
        if (file.exists()) {
            file.delete()
        }

        // 親ディレクトリがなければ作る
        val dirPath = file.parentFile ?: return false
        if (!dirPath.exists()) {
            dirPath.mkdirs()
        }

        try {
            file.writeText(data)
            return true
        } catch (e: Exception) {
            Log.v("write failed")
            return false
        }
    }

    /**
     * Returns null when the file is missing or unreadable, because readText throws in those cases.
     */
    fun read(): String? {
        val path = getFilePath()
        val file = File(path)
        try {
            return file.readText()
        } catch (e: Exception) {
            return null
        }
    }

    fun exists(): Boolean {
        val path = getFilePath()
        return File(path).exists()
    }

    fun delete(): Boolean {
        return File(getFilePath()).delete()
    }
}
