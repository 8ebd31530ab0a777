/*
 * Decides whether library info is stale by comparing the current Unix time in seconds with a
 * last-update time stored in preferences. The limit is a remote-config interval in minutes,
 * clamped to the range 0 to 43200. Callers use saveLastUpdateTime after a reload, so that
 * isReloadRequired stays false until the interval passes again.
 */
package com.ixvano.android.danimeapp.book.library

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.PreferenceHelper
import kotlin.math.abs
import unnamed.PreferenceKeys
import unnamed.RemoteConfigKeys

/**
 * 書籍ライブラリ 再読み込み判定
 * - 最終更新時刻（UNIX秒）を保存し、設定された間隔（分）を超えたら再読み込み必要と判定します。
 * - 内部的に [PreferenceHelper] を利用します。
 */
class ReloadIntervalChecker {
    /**
     * 再読み込み要否判定
     * 現在時刻と最終更新時刻の差が、[RemoteConfigKeys.getLibraryInfoUpdateInterval] の設定値（分）を
     * 秒数換算した値を超えた場合に再読み込みが必要と判定します。
     *
     * @return Boolean 再読み込みが必要な場合は true、それ以外は false
     */
    fun isReloadRequired(): Boolean {
        val intervalSettingMinute = RemoteConfigKeys.getInstance().getLibraryInfoUpdateInterval()
        // Clamping examples: a setting of 90 gives 5400 seconds; -5 becomes 0, so any nonzero
        // difference requires a reload; 50000 becomes 43200, which is 2592000 seconds.
        val referenceIntervalMinute = when {
            intervalSettingMinute < MINUTE_MIN -> MINUTE_MIN
            intervalSettingMinute > MINUTE_MAX -> MINUTE_MAX
            else -> intervalSettingMinute
        }
        val intervalThreshold = (60 * referenceIntervalMinute).toDouble()
        val preferenceHelper = PreferenceHelper(MyApplication.getInstance())

        val lastLibraryUpdateTime =
            preferenceHelper.loadLong(key = PreferenceKeys.getLastLibraryUpdateTime().key, default = 0L)
        // If no time has been saved, the default of 0 makes the difference the whole current epoch
        // time, so a reload is required. Because of abs, a stored time in the future also counts
        // once it is far enough ahead.
        val timeDiff = System.currentTimeMillis() / 1000 - lastLibraryUpdateTime
        return (abs(timeDiff) > intervalThreshold)
    }

    fun saveLastUpdateTime() {
        val timeSeconds = System.currentTimeMillis() / 1000
        PreferenceHelper(MyApplication.getInstance()).saveSync(
            key = PreferenceKeys.getLastLibraryUpdateTime().key,
            value = timeSeconds
        )
    }

    companion object {
        private var instance: ReloadIntervalChecker = ReloadIntervalChecker()

        fun getInstance(): ReloadIntervalChecker {
            return instance
        }

        private const val MINUTE_MIN = 0
        private const val MINUTE_MAX = 43200
    }
}
