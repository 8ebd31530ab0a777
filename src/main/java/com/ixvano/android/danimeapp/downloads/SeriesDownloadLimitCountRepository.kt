/*
 * Reads and writes an Int limit on series downloads through PreferenceHelper under one preference
 * key, creating a new helper from the application instance on each call.
 */
package com.ixvano.android.danimeapp.downloads

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.PreferenceHelper

class SeriesDownloadLimitCountRepository {

    // ダウンロード件数の上限数の読み込み処理
    fun load(): Int {
        val preferenceHelper = PreferenceHelper(MyApplication.getInstance())
        // If nothing has been saved under the key yet, load returns DEFAULT_VALUE, which is 13.
        return preferenceHelper.loadInt("animeSeriesDownloadLimitCount", DEFAULT_VALUE)
    }

    // ダウンロード件数の上限数の書き込み処理
    fun save(limitCount: Int) {
        val preferenceHelper = PreferenceHelper(MyApplication.getInstance())
        preferenceHelper.save("animeSeriesDownloadLimitCount", limitCount)
    }

    companion object {
        // ダウンロード件数の上限数の初期値
        private const val DEFAULT_VALUE = 13
    }
}
