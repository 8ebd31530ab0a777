package com.ixvano.android.danimeapp.presentation.settings

import com.ixvano.android.danimeapp.downloads.DownloadNetworkManager

class SettingsDownloadAllowedOnlyWiFiPresenter {
    private val setting = DownloadAllowedOnlyWiFiSetting()

    /**
     * Wi-Fi接続時のみのダウンロードを許可するかの設定を取得します。
     *
     * @return Wi-Fi接続時のみを許可する場合はtrue
     */
    fun get(
    ): Boolean {
        return setting.load()
    }

    /**
     * Wi-Fi接続時のみのダウンロードを許可するかの設定を更新します
     */
    fun update(
        settingValue: Boolean
    ) {
        setting.save(settingValue)
        // After saving, the Wi-Fi-only notification is refreshed. This step is skipped when
        // shared is null.
        DownloadNetworkManager.shared?.updateDownloadAllowedOnlyWifiSettingNotification()
    }
}
