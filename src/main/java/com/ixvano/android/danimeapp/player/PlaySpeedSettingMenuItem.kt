/*
 * Holds one process-wide PlaySpeedSetting with a 1x default. It is created on first access to this
 * object, which is also when an invalid stored speed is reset.
 */
package com.ixvano.android.danimeapp.player

object PlaySpeedSettingMenuItem {
    private val playSpeedSetting = PlaySpeedSetting(PlaySpeedSettingDefinition(PlaySpeedSettingDefinitionInt.ONE))
    val playSpeed: PlaySpeedSetting
        get() = playSpeedSetting
}
