package com.ixvano.android.danimeapp.player.autoskip

/**
 * The auto-skip switch of the settings screen, stored by [AutoSkipSetting] (Pref "opskip", which
 * the player reads).
 */
class SettingsAutoSkipPresenter {
    private val setting = AutoSkipSetting()

    /** True when openings and endings are skipped automatically. */
    fun get(): Boolean = setting.load()

    fun update(settingValue: Boolean) {
        setting.save(settingValue)
    }
}
