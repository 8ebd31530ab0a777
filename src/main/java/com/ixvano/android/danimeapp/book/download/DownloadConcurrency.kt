/*
 * Supplies the number of parallel book downloads. The value comes from remote config and is
 * clamped into the range MIN_CONCURRENCY to MAX_CONCURRENCY. While the override is enabled, the
 * value is forced to 1. A single shared instance is used through getInstance.
 */
package com.ixvano.android.danimeapp.book.download

import unnamed.RemoteConfigKeys

/**
 * Description:
 * 本ダウンロードする数を管理するクラス
 */
class DownloadConcurrency {
    private var overrideLimit = false

    fun getConcurrency(): Int {
        // The override wins over remote config until clearOverride is called.
        if (overrideLimit) return 1

        val concurrency = RemoteConfigKeys.getInstance().getParallelDownloadBookPageCount()
        // Clamping examples: a config value of 8 stays 8, 50 becomes 30, and 0 or a negative value
        // becomes 1.
        return if (MIN_CONCURRENCY <= concurrency && concurrency <= MAX_CONCURRENCY) {
            concurrency
        } else if (concurrency > MAX_CONCURRENCY) {
            MAX_CONCURRENCY
        } else {
            MIN_CONCURRENCY
        }
    }

    fun enableOverride() {
        overrideLimit = true
    }

    fun clearOverride() {
        overrideLimit = false
    }

    companion object {
        /** 同時ダウンロード数 */
        private const val MIN_CONCURRENCY = 1
        private const val MAX_CONCURRENCY = 30
        private val instance = DownloadConcurrency()

        @JvmStatic
        fun getInstance(): DownloadConcurrency = instance
    }
}
