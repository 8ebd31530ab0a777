/*
 * Keeps the chosen playback speed in preferences under "playSpeed", stored as the percentage from
 * PlaySpeedSettingDefinition.playSpeed (125 for 1.25x). Construction reads the stored value and
 * overwrites it with the default when it is not one of the six configurable percentages. load maps
 * the stored percentage back to a definition and falls back to the default. save writes any Int
 * without checking it.
 */
package com.ixvano.android.danimeapp.player

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.log.Log
import com.ixvano.android.danimeapp.util.PreferenceHelper

class PlaySpeedSetting
(
    private val defaultValue: PlaySpeedSettingDefinition
) {
    private var mPreferenceHelper: PreferenceHelper?
    init {

        mPreferenceHelper = PreferenceHelper(MyApplication.getInstance())

        // 保存されている設定を読み込む
        val savedPlaySpeed = mPreferenceHelper?.run { loadInt("playSpeed", defaultValue.playSpeed()) }

        // 設定が無い場合は初期値を設定
        val foundElement = configurables.map { it.playSpeed() }.contains(savedPlaySpeed)
        // For example, a stored 110 matches none of 200, 150, 125, 100, 75 and 50, so the
        // default's percentage (100 for 1x) replaces it.
        if (!foundElement) {
            mPreferenceHelper?.save("playSpeed", defaultValue.playSpeed())
        }
    }

    /**
     * 再生速度を読み込む
     * @return 再生速度
     */
    fun load(): PlaySpeedSettingDefinition {

        // The default's percentage is used when the key has never been saved.
        val foundElement = mPreferenceHelper?.loadInt("playSpeed", defaultValue.playSpeed())
        var loadValue: PlaySpeedSettingDefinition? = null
        // Linear search through the six configurables for a matching percentage. A value stored
        // later by save that matches none of them makes load log and return the default.
        for (value in configurables) {
            val playSpeed = value.playSpeed()
            if (playSpeed == foundElement) {
                loadValue = value
                break
            }
        }

        if (loadValue == null) {
            //以前保存された値なし
            Log.v("setting is not saved")
            loadValue = defaultValue
        }

        return loadValue
    }

    /**
     * 再生速度の設定を保存
     * @param playSpeed 再生速度
     */
    fun save(
        playSpeed: Int
    ) {
        // The value is stored as given. load returns it as a definition only if it equals a
        // configurable percentage.
        mPreferenceHelper?.run { save("playSpeed", playSpeed) }
    }

    companion object {
        /**
         * The index is a PlaySpeedSettingDefinitionInt.intValue code, not a percentage. For
         * example, 2 gives the 1.25x definition, and any code outside 0 to 5 gives 1x.
         */
        fun getDefinitionValue(index: Int): PlaySpeedSettingDefinition {
            return when (index) {
                PlaySpeedSettingDefinitionInt.TWO_POINT_ZERO.intValue -> PlaySpeedSettingDefinition(PlaySpeedSettingDefinitionInt.TWO_POINT_ZERO)
                PlaySpeedSettingDefinitionInt.ONE_POINT_FIVE.intValue -> PlaySpeedSettingDefinition(PlaySpeedSettingDefinitionInt.ONE_POINT_FIVE)
                PlaySpeedSettingDefinitionInt.ONE_POINT_TWO_FIVE.intValue -> PlaySpeedSettingDefinition(PlaySpeedSettingDefinitionInt.ONE_POINT_TWO_FIVE)
                PlaySpeedSettingDefinitionInt.ONE.intValue -> PlaySpeedSettingDefinition(PlaySpeedSettingDefinitionInt.ONE)
                PlaySpeedSettingDefinitionInt.ZERO_POINT_SEVEN_FIVE.intValue ->
                    PlaySpeedSettingDefinition(PlaySpeedSettingDefinitionInt.ZERO_POINT_SEVEN_FIVE)
                PlaySpeedSettingDefinitionInt.ZERO_POINT_FIVE.intValue -> PlaySpeedSettingDefinition(PlaySpeedSettingDefinitionInt.ZERO_POINT_FIVE)
                else -> PlaySpeedSettingDefinition(PlaySpeedSettingDefinitionInt.ONE)
            }
        }

        /**
         * Each access builds a new list, ordered from fastest to slowest to match intValue codes 0
         * to 5.
         */
        val configurables: List<PlaySpeedSettingDefinition>
            get() = listOf(
                PlaySpeedSettingDefinition(PlaySpeedSettingDefinitionInt.TWO_POINT_ZERO),
                PlaySpeedSettingDefinition(PlaySpeedSettingDefinitionInt.ONE_POINT_FIVE),
                PlaySpeedSettingDefinition(PlaySpeedSettingDefinitionInt.ONE_POINT_TWO_FIVE),
                PlaySpeedSettingDefinition(PlaySpeedSettingDefinitionInt.ONE),
                PlaySpeedSettingDefinition(PlaySpeedSettingDefinitionInt.ZERO_POINT_SEVEN_FIVE),
                PlaySpeedSettingDefinition(PlaySpeedSettingDefinitionInt.ZERO_POINT_FIVE)
            )

    }
}
