/*
 * Maps a book image URL to a file under the thumbnail loader's cache directory, inside one
 * subfolder per ID, and reads, writes, decodes and deletes that file. FilePath keeps only the
 * folder and file name and resolves them against the cache directory on each call to toFile, so
 * every operation uses the directory's current location. The listing functions rebuild CachedFile
 * objects from files already on disk by treating each entry in the cache directory as an ID
 * folder. Writing creates the ID folder when needed, and deleting the last file in a folder also
 * removes that folder.
 */
package com.ixvano.android.danimeapp.book.image

import android.graphics.Bitmap
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.IOUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import unnamed.BitmapDecoder2
import unnamed.FileNameCreator

class CachedFile {

    inner class FilePath {

        private val folder: String
        private var fileName: String

        internal constructor(file: File) {
            // A file with no parent gets an empty folder name.
            this.folder = file.parentFile?.name ?: ""
            this.fileName = file.name
        }

        internal constructor(folderName: String, url: String) {
            this.folder = folderName
            // If no name can be created from the URL, the file name becomes empty and the path
            // resolves to the ID folder itself.
            this.fileName = FileNameCreator().createBookFileName(url) ?: ""
        }

        fun toFile(): File {
            val loader = ThumbnailLoader.getInstance()
            val path = "${loader.getCacheDir()}/$this"
            return File(path)
        }

        override fun toString(): String = "${folder}/${fileName}"
    }

    private val path: FilePath

    companion object {
        /**------------------------------------------------------------------------------------------------
         * 保持しているファイル一覧を返す
         * @return ファイル一覧
         */
        fun listAll(): List<CachedFile> {
            val list: MutableList<CachedFile> = arrayListOf()
            val loader = ThumbnailLoader.getInstance()
            val cacheDir = loader.getCacheDir()
            // Each entry of the cache directory is taken as an ID; a plain file there lists
            // nothing because its listFiles returns null.
            cacheDir?.listFiles()?.forEach {
                list.addAll(listForId(it.name))
            }
            return list
        }

        /**------------------------------------------------------------------------------------------------
         * 指定されたIDに紐づくファイル一覧を返す
         * @param id ID
         * @return ID に紐づくファイル一覧
         */
        fun listForId(id: String): List<CachedFile> {
            val list: MutableList<CachedFile> = arrayListOf()
            val loader = ThumbnailLoader.getInstance()
            val cacheDir = loader.getCacheDir()
            cacheDir?.let {
                val path = "$cacheDir/$id"
                File(path).listFiles()?.forEach {
                    list.add(CachedFile(it))
                }
            }
            return list
        }
    }

    internal constructor(id: String, url: String) {
        this.path = FilePath(id, url)
    }

    /**
     * Used only when listing, to wrap files that already exist in an ID folder.
     */
    private constructor(file: File) {
        this.path = FilePath(file)
    }

    /**------------------------------------------------------------------------------------------------
     * ファイルを削除する
     */
    fun delete() {
        val file = path.toFile()
        // A missing path, or one that is a directory, is left alone, and only the directory case
        // is logged.
        if (!file.exists() || !file.isFile) {
            if (file.exists() && file.isDirectory) {
                Log.w("file is directory. file=$path")
            }
            return // ファイルが存在しない or ファイルじゃない場合は何もしない
        }

        if (!file.delete()) {
            Log.w("delete failed. file=$path")
            return
        }

        // Removes the ID folder once it is empty, so listAll does not keep returning empty IDs.
        file.parentFile?.let { dir ->
            if (dir.listFiles()?.size == 0) {
                // ディレクトリに何もファイルがなくなった場合は削除
                if (!dir.delete()) {
                    Log.w("delete failed. directory = ${dir}")
                }
            }
        }
    }

    /**------------------------------------------------------------------------------------------------
     * ファイルが存在するかを返す
     */
    fun exists(): Boolean = path.toFile().exists()

    /**------------------------------------------------------------------------------------------------
     * ビットマップにデコードする
     * @param width ビットマップの幅
     * @param height ビットマップの高さ
     * @return ビットマップにデコードしたもの
     */
    fun decodeBitmap(width: Int, height: Int): Bitmap? {
        val file = path.toFile()
        if (!file.exists()) {
            Log.w("file not found. file=$path")
            return null
        }
        // Returns null without decoding when the file is missing; otherwise the width and height
        // are passed to the decoder.
        return BitmapDecoder2(file.path, width, height).decode()
    }

    /**------------------------------------------------------------------------------------------------
     * ファイルを byte 配列として読み込む
     * @return byte 配列にしたファイルの中身
     */
    fun readBytes(): ByteArray? {
        val file = path.toFile()
        try {
            // Only a missing file is caught and turned into a null result.
            return IOUtils.streamToBytes(BufferedInputStream(FileInputStream(file)))
        } catch (e: FileNotFoundException) {
            Log.e("file not found, error = ${e.message}")
        }
        return null
    }

    /**------------------------------------------------------------------------------------------------
     * ファイルを書き込む
     */
    fun write(bytes: ByteArray) {
        // Order is: remove any old file, make sure the ID folder exists, create a new file, then
        // write the bytes.
        val file = path.toFile()
        // ファイルの出力処理
        if (file.exists() && file.isFile) {
            // すでに同名ファイルが存在する場合、存在する情報を削除
            if (!file.delete()) {
                Log.w("save. delete failed. file=$path")
                return
            }
        } else if (file.exists() && file.isDirectory) {
            // すでに同名ディレクトリが存在するため違う処理
            Log.w("save. file is directory. file=$path")
            return
        }

        file.parentFile?.let { dir ->
            if (!dir.exists() && !dir.mkdirs()) {
                // ディレクトリが存在せず、ディレクトリを作成できない場合
                Log.w("save. mkdir failed. directory=${dir}")
                return
            }
        }

        try {
            // createNewFile returns false if the file appeared after the old one was deleted, and
            // in that case the bytes are not written.
            if (file.createNewFile()) {
                IOUtils.writeFileToByte(file, bytes)
            }
        } catch (e: IOException) {
            Log.e("write failed, error = ${e.message}")
        }
    }
}
