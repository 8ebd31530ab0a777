/*
 * Picks which per-network quality setting applies to downloads. It uses the Wi-Fi setting when
 * downloads require Wi-Fi or mobile data is unavailable, and the mobile setting otherwise.
 */
package com.ixvano.android.danimeapp.presentation.settings

import com.ixvano.android.danimeapp.downloads.DownloadableNetworkState
import com.ixvano.android.danimeapp.downloads.DownloadableState
import com.ixvano.android.danimeapp.network.Network

class DownloadLoadStrategy : LoadStrategy() {
    override fun loadSetting(setting: QualitySettingByNetworkType): QualitySetting {
        // モバイルネットワークにつながっていたらモバイル設定、無線LANにつながっていたら無線LAN設定の値を返す
        val ds = DownloadableNetworkState()
        return if (ds.state == DownloadableState.NEED_CONNECTED_TO_WIFI || Network.getInstance().isAvailableMobile.not()) {
            setting.wifi
        } else {
            setting.mobile
        }
    }
}
