/*
 * Holds the shared streaming and download quality settings, each split into mobile and Wi-Fi
 * preference keys with its own load strategy. initialize runs the initialize step on all four
 * network-specific settings.
 */
package com.ixvano.android.danimeapp.presentation.settings

class QualitySettingMenuItem {

    companion object {
        var streaming = QualitySettingByNetworkType(
            "streamingQualityMobile",
            "streamingQualityWifi",
            null,
            StreamingLoadStrategy()
        )

        var download = QualitySettingByNetworkType(
            "downloadQualityMobile",
            "downloadQualityWifi",
            null,
            DownloadLoadStrategy()
        )

        fun initialize() {
            streaming.mobile.initialize()
            streaming.wifi.initialize()
            download.mobile.initialize()
            download.wifi.initialize()
        }
    }
}
