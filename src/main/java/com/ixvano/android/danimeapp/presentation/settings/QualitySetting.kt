/*
 * Persists one quality choice as an int preference under the key given at construction. A fallback
 * definition is used when the key is absent or holds an int that fromInt does not map. Every save
 * also calls WebViewQualitySetting.updateQuality so the web view follows the new choice.
 * initialize seeds the preference once, from the standard_bitrate_cd cookie value when it maps,
 * otherwise from the fallback. The object is Parcelable, writing the key and the fallback's enum
 * name for Creator to rebuild it.
 */
package com.ixvano.android.danimeapp.presentation.settings

import android.os.Parcel
import android.os.Parcelable
import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.CookieHelper
import com.ixvano.android.danimeapp.util.PreferenceHelper
import unnamed.CookieParser

/**
 * 画質設定を取り出したり保存するクラス。
 */
class QualitySetting(private val key: String, private val `default`: QualitySettingDefinition) : Parcelable {

    /**
     * 画質の設定値を保存する。
     * 保存すると同時に、WebViewの画質設定を更新する。
     *
     * @param quality 画質の設定値
     */
    private fun saveQuality(quality: QualitySettingDefinition) {
        PreferenceHelper(MyApplication.getInstance()).save(key, quality.intValue)
        Log.v("save preference key=$key, quality=$quality")
        WebViewQualitySetting.updateQuality()
    }

    /**
     * 画質の設定値読み出しを行う。
     *
     * @return 画質の設定値
     */
    private fun loadQuality(): QualitySettingDefinition {
        val helper = PreferenceHelper(MyApplication.getInstance())
        return if (helper.contains(key)) {
            QualitySettingDefinition.fromInt(helper.loadInt(key)) ?: `default`
        } else {
            `default`
        }
    }

    /**
     * 画質の設定値保存を行う。
     *
     * @param quality 画質の設定値
     */
    fun save(quality: QualitySettingDefinition) {
        saveQuality(quality)
    }

    /**
     * 画質の設定値読み出しを行う。
     *
     * @return 画質の設定値
     */
    fun load(): QualitySettingDefinition {
        return loadQuality()
    }

    /**
     * 画質設定を初期化する。
     *
     * - 設定が未定義の場合、Cookieに設定された値を使う。
     * - Cookieに設定がなければデフォルト値を使う。
     */
    fun initialize() {

        val helper = PreferenceHelper(MyApplication.getInstance())
        // Returning early keeps an existing saved choice from being overwritten by the cookie
        // value on later calls.
        if (helper.contains(key)) {
            return
        }

        val cookie = CookieHelper.getCookie("https://portal.example")
        val code = CookieParser(cookie).getInt("standard_bitrate_cd")
        if (code != null) {
            val definition = QualitySettingDefinition.fromInt(code)
            // A code that fromInt does not recognise saves the default rather than leaving the
            // preference unset.
            definition ?: run {
                save(`default`)
                return
            }
            this.save(definition)
        } else {
            save(`default`)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QualitySetting> = Creator()

        /**
         * The order runs from highest to lowest, and ContentQuality.getHighestQuality relies on
         * it.
         */
        fun getAvailableQualities(): Array<QualitySettingDefinition> {
            return arrayOf(
                QualitySettingDefinition.HIGHEST,
                QualitySettingDefinition.HIGH,
                QualitySettingDefinition.MIDDLE,
                QualitySettingDefinition.LOW,
                QualitySettingDefinition.LOWEST
            )
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(`default`.name)
    }

    class Creator : Parcelable.Creator<QualitySetting> {
        override fun createFromParcel(parcel: Parcel): QualitySetting {
            // Reads back in the order writeToParcel wrote, the key first and then the enum name
            // for valueOf.
            return QualitySetting(parcel.readString()!!, QualitySettingDefinition.valueOf(parcel.readString()!!))
        }

        override fun newArray(size: Int): Array<QualitySetting?> {
            return arrayOfNulls(size)
        }
    }
}
