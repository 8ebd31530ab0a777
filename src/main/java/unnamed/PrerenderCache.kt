/*
 * Keeps files for one content ID, addressed by relative paths, in a directory inside the hidden
 * .contents directory under the app's external Books directory. getDirectoryPath creates .contents
 * as needed, and resolvePath, exists, hasFile, writeBytes and readBytes all build on it. deleteAll
 * removes only this content's directory and reports whether every delete succeeded, while clear
 * removes .contents entirely.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log
import java.io.File

class PrerenderCache(private val contentId: String) {

    /**
     * deleteAll sets this to true, and any failed delete during the walk sets it to false; clear
     * never resets it.
     */
    private var clearSucceeded = false

    fun getDirectoryPath(): String {
        val dir = File(MyApplication.getInstance().getExternalFilesDir("Books"), ".contents")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return "${dir.path}/$contentId"
    }

    // ----------------------
    // cache methods
    // ----------------------
    /** キャッシュファイルの全削除 */
    fun clear() {
        val dir = File(MyApplication.getInstance().getExternalFilesDir("Books"), ".contents")

        if (!dir.exists()) {
            Log.v("prerender directoryPath not exist.")
            return
        }

        deleteRecursively(dir)
    }

    /** 含まれるファイルとディレクトリをすべて削除する
     *
     * @return 成功／失敗
     */
    fun deleteAll(): Boolean {
        clearSucceeded = true
        // If the content directory does not exist, File.delete returns false, so this returns
        // false.
        deleteRecursively(File(getDirectoryPath()))
        return clearSucceeded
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
        val isSuccess = file.delete()
        if (!isSuccess) {
            clearSucceeded = false
        }
    }

    // ----------------------
    // content directory methods
    // ----------------------


    fun resolvePath(relativePath: String): String{
        val dirPath = getDirectoryPath()
        return "$dirPath/$relativePath"
    }

    fun exists(): Boolean {
        val path = getDirectoryPath()

        return File(path).exists()
    }

    fun hasFile(relativePath: String): Boolean {
        val path = resolvePath(relativePath)
        return File(path).exists()
    }

    /**
     * An existing file is overwritten. Returns false only if the path has no parent or writeBytes
     * throws.
     */
    fun writeBytes(byteArray: ByteArray, relativePath: String): Boolean {
        val path = resolvePath(relativePath)
        val file = File(path)

        // 親ディレクトリがなければ作る
        val dirPath = file.parentFile ?: return false
        if (!dirPath.exists()) {
            dirPath.mkdirs()
        }

        try {
            file.writeBytes(byteArray)
            return true
        } catch (e: Exception) {
            Log.v("write failed")
            return false
        }
    }

    fun readBytes(relativePath: String): ByteArray? {
        val path = resolvePath(relativePath)
        val file = File(path)

        try {
            return file.readBytes()
        } catch (e: Exception) {
            return null
        }
    }
}
