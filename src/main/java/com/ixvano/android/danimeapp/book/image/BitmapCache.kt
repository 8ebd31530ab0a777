/*
 * Keeps decoded bitmaps in memory in an LRU cache shared through one companion instance, keyed by
 * the URL joined to a caller-given identifier. Capacity and entry sizes are both counted in
 * kilobytes, so eviction follows the approximate memory the bitmaps use.
 */
package com.ixvano.android.danimeapp.book.image

import android.graphics.Bitmap
import androidx.collection.LruCache
import com.ixvano.android.danimeapp.book.bookviewsupportparts.BookSeriesDetailActivity
import com.ixvano.android.danimeapp.log.Log

/**
 * メモリにキャッシュしている画像
 */
class BitmapCache {

    companion object {
        /**------------------------------------------------------------------------------------------------
         * インスタンスを取得する
         * @return インスタンス
         */
        val instance: BitmapCache = BitmapCache()
    }

    private class SizedCache internal constructor(maxSize: Int): LruCache<String, Bitmap>(maxSize) {
        override fun sizeOf(key: String, bitmap: Bitmap): Int {
            // Integer division, so a 1000x1000 ARGB_8888 bitmap (4,000,000 bytes) counts as 3906,
            // and one under 1024 bytes counts as 0.
            return bitmap.byteCount / 1024
        }

        override fun entryRemoved(evicted: Boolean, key: String, oldValue: Bitmap, newValue: Bitmap?) {
            Log.v("removed cache[${key}] = $oldValue")
        }
    }

    private val cache: LruCache<String, Bitmap>

    // サムネイルのビットマップをキャッシュする
    init {
        // 8分の1サイズを割り当てる
        val memoryClass: Int = ((Runtime.getRuntime().maxMemory() / 1024).toInt() / 8)
        // Capacity is one eighth of the maximum heap in KB, e.g. a 256 MB heap gives 262144 / 8 =
        // 32768 KB.
        this.cache = SizedCache(memoryClass)
    }

    /**------------------------------------------------------------------------------------------------
     * キャッシュをクリアする。
     */
    fun clear() {
        cache.evictAll()
    }

    /**------------------------------------------------------------------------------------------------
     * [BookSeriesDetailActivity] に紐づくキャッシュを削除する
     */
    fun removeActivityEntries() {
        // The snapshot is a copy, so removing entries inside the loop does not change the map
        // being iterated.
        val map = cache.snapshot()
        for (entry in map.entries) {
            // Matches any key containing the activity's class name, so entries meant for this
            // removal must include that name in their identifier.
            if (entry.key.contains(BookSeriesDetailActivity::class.java.name)) {
                cache.remove(entry.key)
            }
        }
    }

    /**------------------------------------------------------------------------------------------------
     * キャッシュから画像を取得する
     * @param url サムネイル画像のURL
     * @param uniqueIdentifier 一意にする文字列
     * @return 画像
     */
    operator fun get(url: String, uniqueIdentifier: String): Bitmap? {
        // Hits only when the same URL and identifier were used in put; a hit also marks the entry
        // as most recently used.
        return cache.get(url + uniqueIdentifier)
    }

    /**------------------------------------------------------------------------------------------------
     * 画像をキャッシュに登録する
     * @param url サムネイル画像のURL
     * @param uniqueIdentifier 一意にする文字列
     * @param bitmap サムネイル画像
     */
    fun put(url: String, uniqueIdentifier: String, bitmap: Bitmap) {
        // The lock makes the check and the put one step, so an existing entry is never replaced
        // and the first bitmap stored for a key stays.
        synchronized(cache) {
            if (cache.get(url + uniqueIdentifier) == null) {
                cache.put(url + uniqueIdentifier, bitmap)
            }
        }
    }
}
