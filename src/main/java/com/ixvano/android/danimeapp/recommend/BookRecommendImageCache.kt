/*
 * Keeps decoded book images in memory, keyed by URL, in an LRU cache sized to one eighth of the
 * VM's maximum heap and measured in kilobytes. A single shared instance serves the image views,
 * and entries are added only when the URL is absent.
 */
package com.ixvano.android.danimeapp.recommend

import android.graphics.Bitmap
import androidx.collection.LruCache
import com.ixvano.android.danimeapp.log.Log

/**
 * おすすめ情報の書籍情報画像キャッシュ
 */
class BookRecommendImageCache {

    private var memoryCache: LruCache<String, Bitmap>

    /**
     * メモリ情報のクリア
     */
    fun clear() {
        memoryCache.evictAll()
    }

    /**
     * 画像情報の情報の取得
     *
     * @param url 画像を取得するURL
     */
    operator fun get(url: String): Bitmap? {
        return memoryCache.get(url)
    }

    /**
     * 画像情報の設定
     *
     * @param url 画像を取得するURL
     * @param bitmap 設定する画像
     */
    fun put(url: String, bitmap: Bitmap) {
        // The check and the insert run under one lock, so two threads decoding the same URL keep
        // the first bitmap instead of replacing it.
        synchronized(memoryCache) {
            if (null == memoryCache.get(url)) {
                memoryCache.put(url, bitmap)
            }
        }
    }

    companion object {
        private const val KBYTES_TO_BYTES_RATIO = 1024
        private const val MAX_MEMORY_TO_CACHED_MEMORY_RATIO = 8
        /**
         * 共有インスタンス
         */
        var shared = BookRecommendImageCache()
    }

    init {
        // For example, a 256 MB maximum heap gives 262144 KB / 8 = 32768 KB of capacity.
        memoryCache = object : LruCache<String, Bitmap>(
                (Runtime.getRuntime().maxMemory() / KBYTES_TO_BYTES_RATIO).toInt()
                        / MAX_MEMORY_TO_CACHED_MEMORY_RATIO) {
            // Sizes must use the same kilobyte unit as the capacity: a 400x600 ARGB_8888 bitmap of
            // 960000 bytes counts as 937.
            override fun sizeOf(key: String, value: Bitmap): Int {
                return value.byteCount / KBYTES_TO_BYTES_RATIO
            }

            override fun entryRemoved(evicted: Boolean, key: String, oldValue: Bitmap, newValue: Bitmap?) {
                Log.v("removed cache[$key] = $oldValue")
            }
        }
    }
}
