package com.ixvano.android.danimeapp.downloads

import com.ixvano.android.danimeapp.network.Network
import com.ixvano.android.danimeapp.presentation.settings.DownloadAllowedOnlyWiFiSetting

/**
 * Classifies the current network for downloading, and reads Network and the Wi-Fi-only setting
 * again on every access to state.
 */
internal class DownloadableNetworkState {
    private val setting = DownloadAllowedOnlyWiFiSetting()

    val state: DownloadableState
        get() {
            val network = Network.getInstance()
            if (!network.isNetworkOk()) {
                return DownloadableState.NOT_DOWNLOADABLE
            }
            // This runs only after the connectivity check, so having no network always gives
            // NOT_DOWNLOADABLE, whatever the setting.
            if (setting.load() && network.isAvailableMobile()) {
                return DownloadableState.NEED_CONNECTED_TO_WIFI
            }
            return DownloadableState.DOWNLOADABLE
        }
}
