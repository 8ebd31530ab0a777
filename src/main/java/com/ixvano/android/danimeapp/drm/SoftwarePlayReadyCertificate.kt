/*
 * Copies the PlayReady certificate files bundled in assets into the DRM directory reported by
 * PlayReadyAgent. install checks availability, makes sure the directory exists, then calls
 * copyFromAsset for each file with forceCopy true, so existing copies are overwritten on every
 * call. An IOException is logged and swallowed, and a failure on the first file skips the second.
 */
package com.ixvano.android.danimeapp.drm

import android.content.Context
import android.content.res.AssetManager

import com.ixvano.android.danimeapp.log.Log

import ini.dcm.mediaplayer.PlayReadyAgent

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * ソフトウェアPlayReady 証明書ファイル管理処理.
 */
object SoftwarePlayReadyCertificate {
    /**
     * assetsからコピー.
     * assets内のファイルを指定したパスへコピーする.
     *
     * @param assetManager AssetManager
     * @param sourceAssetPath assets内のパス, ex: cert/0/zgpriv_protected.dat
     * @param targetPath ファイルコピー先のパス
     * @param forceCopy trueの場合，すでにファイルが存在しても上書きする. falseはファイルが存在しない場合のみコピーする.
     */
    @Throws(IOException::class)
    fun copyFromAsset(assetManager: AssetManager, sourceAssetPath: String, targetPath: String, forceCopy: Boolean) {
        // Declared outside try so the finally block can close whichever stream was opened; both
        // stay null on the early return.
        var output: FileOutputStream? = null
        var input: InputStream? = null
        try {
            val dstFile = File(targetPath)
            if (!forceCopy && dstFile.exists()) {
                return
            }
            input = assetManager.open(sourceAssetPath)
            output = FileOutputStream(dstFile)
            // InputStream -> OutputStreamへコピー
            val buffer = ByteArray(1024)
            var nRead: Int
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // nRead bytes actually filled.
            while (input.read(buffer).also { nRead = it } > 0) {
                output.write(buffer, 0, nRead)
            }
        } finally {
            input?.close()
            output?.close()
        }
    }

    /**
     * 証明書インストール.
     * assetsから証明書をコピーする.
     *
     * @param context Context
     */
    fun install(context: Context) {
        Log.v("PlayReadyAgent.isAvailable : " + PlayReadyAgent.isAvailable())
        if (PlayReadyAgent.isAvailable()) {
            val assetsManager = context.resources.assets
            Log.v("PlayReadyAgent.getDrmPath")
            val destPath = PlayReadyAgent.getDrmPath(context)
            try {
                // drmフォルダ作成
                val destDir = File(destPath)
                // mkdir creates only the last path level and its result is not checked; a
                // directory that is still missing shows up later as an IOException from
                // FileOutputStream.
                if (!destDir.exists()) {
                    destDir.mkdir()
                }

                // zgprivファイルコピー
                copyFromAsset(assetsManager, "cert/0/zgpriv_protected.dat",  "$destPath/zgpriv_protected.dat", true)

                // bgroupcertファイルコピー
                copyFromAsset(assetsManager, "cert/0/bgroupcert.dat", "$destPath/bgroupcert.dat", true)

            } catch (e: IOException) {
                Log.e("Failed to install certificates." + e.message, e)
            }
        }
    }
}
