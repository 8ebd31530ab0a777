/*
 * Stores and reads the "download over Wi-Fi only" flag under the isDownloadAllowedOnlyWifi key,
 * defaulting to true when it is unset. loadConvertedValue exposes the flag as the string 1 or 0.
 */
package com.ixvano.android.danimeapp.presentation.settings

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.PreferenceHelper

/**
 * ダウンロードをWIFIのみ許可する設定かどうかを提供するクラス。
 */
class DownloadAllowedOnlyWiFiSetting {
    private var mPreferenceHelper: PreferenceHelper? = PreferenceHelper(MyApplication.getInstance())

    fun save(value: Boolean) {
        mPreferenceHelper?.save("isDownloadAllowedOnlyWifi", value)
    }

    fun load(): Boolean {
        val helper = mPreferenceHelper ?: return true
        return helper.loadBoolean("isDownloadAllowedOnlyWifi", true)
    }

    /**
     * @return 設定値を数値表現した文字列
     */
    fun loadConvertedValue(): String {
        return if (load()) "1" else "0"
    }
}
