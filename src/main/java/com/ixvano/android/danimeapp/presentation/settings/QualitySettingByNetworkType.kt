/*
 * Pairs a mobile and a Wi-Fi QualitySetting and lets the injected LoadStrategy decide which one
 * applies. An explicit definition becomes the fallback for both. Without one, mobile falls back to
 * MIDDLE and Wi-Fi to HIGHEST.
 */
package com.ixvano.android.danimeapp.presentation.settings

/**
 * 画質設定をネットワーク回線種別ごとに保持するクラス。
 */
class QualitySettingByNetworkType(
    keyForMobile: String,
    keyForWiFi: String,
    definition: QualitySettingDefinition? = null,
    private val strategy: LoadStrategy
) {
    val mobile: QualitySetting = QualitySetting(keyForMobile, definition ?: QualitySettingDefinition.MIDDLE)
    val wifi: QualitySetting = QualitySetting(keyForWiFi, definition ?: QualitySettingDefinition.HIGHEST)

    fun loadWithNetworkTypeJudgement(): QualitySettingDefinition {
        return loadSetting().load()
    }

    fun loadSetting(): QualitySetting {
        return strategy.loadSetting(this)
    }
}
