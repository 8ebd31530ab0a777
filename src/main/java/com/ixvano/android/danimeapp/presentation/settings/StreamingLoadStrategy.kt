/*
 * Chooses the streaming quality: the mobile setting while Network reports mobile as available, and
 * the wifi setting otherwise.
 */
package com.ixvano.android.danimeapp.presentation.settings

import com.ixvano.android.danimeapp.network.Network

/**
 * ストリーミング再生のロードストラテジー
 */
class StreamingLoadStrategy : LoadStrategy() {

    override fun loadSetting(
        setting: QualitySettingByNetworkType
    ): QualitySetting {
        return if (Network.getInstance().isAvailableMobile) {
            setting.mobile
        } else {
            setting.wifi
        }
    }
}
