/*
 * Checks storage: whether external media is mounted, and how many bytes are free on a path's
 * filesystem.
 */
package com.ixvano.android.danimeapp.downloads

import android.os.Environment
import android.os.StatFs

internal object DeviceStorage {

    fun isExternalMediaMounted(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    /**
     * Returns true when free space equals the required amount exactly.
     */
    fun availableFor(requiredBytes: Long, path: String): Boolean {
        val availableBytes = getAvailableBytes(path)
        return availableBytes >= requiredBytes
    }

    /**
     * Multiplies available blocks by block size, so 1000 blocks of 4096 bytes give 4,096,000
     * bytes.
     */
    fun getAvailableBytes(path: String): Long {
        val stat = StatFs(path)
        val blockSize = stat.getBlockSizeLong()
        val availableBlocks = stat.getAvailableBlocksLong()
        return (availableBlocks * blockSize)
    }
}
