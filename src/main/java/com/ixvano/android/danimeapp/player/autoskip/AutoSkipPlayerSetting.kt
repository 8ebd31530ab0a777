/*
 * Holds the auto-skip mode flag, loaded from storage on construction and saved again only when the
 * value actually changes.
 */
package com.ixvano.android.danimeapp.player.autoskip

class AutoSkipPlayerSetting {
    private val autoSkipSetting = AutoSkipSetting()
    var isAutoSkipMode: Boolean = autoSkipSetting.load()
        set(newState) {
            if (newState != field) {
                autoSkipSetting.save(newState)
                field = newState
            }
        }
}
