/*
 * The strategy QualitySettingByNetworkType delegates to when it picks its mobile or Wi-Fi setting.
 */
package com.ixvano.android.danimeapp.presentation.settings

abstract class LoadStrategy {
    abstract fun loadSetting(setting: QualitySettingByNetworkType): QualitySetting
}
