/*
 * Wraps one PlaySpeedSettingDefinitionInt and maps it to a drawable resource, an integer
 * percentage speed and a localized label. Equality and hashing use the enum's intValue, so
 * separately created instances for the same speed, such as those in each fresh configurables list,
 * compare equal.
 */
package com.ixvano.android.danimeapp.player

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R

class PlaySpeedSettingDefinition(
    private val intValue: PlaySpeedSettingDefinitionInt
) {
    /**
     * These when expressions are exhaustive with no else branch. Adding an enum constant needs a
     * new branch here, in playSpeed and in toString before the code compiles.
     */
    fun icon(): Int {
        return when (intValue) {
            PlaySpeedSettingDefinitionInt.TWO_POINT_ZERO -> R.drawable.ic_fast_playback_2
            PlaySpeedSettingDefinitionInt.ONE_POINT_FIVE -> R.drawable.ic_fast_playback_1_5
            PlaySpeedSettingDefinitionInt.ONE_POINT_TWO_FIVE -> R.drawable.ic_fast_playback_1_25
            PlaySpeedSettingDefinitionInt.ONE -> R.drawable.ic_fast_playback_1
            PlaySpeedSettingDefinitionInt.ZERO_POINT_SEVEN_FIVE -> R.drawable.ic_fast_playback_0_75
            PlaySpeedSettingDefinitionInt.ZERO_POINT_FIVE -> R.drawable.ic_fast_playback_0_5
        }
    }

    /**
     * The speed is a percentage of normal speed: 1.25x is 125 and 0.5x is 50.
     */
    fun playSpeed(): Int {
        return when (intValue) {
            PlaySpeedSettingDefinitionInt.TWO_POINT_ZERO -> 200
            PlaySpeedSettingDefinitionInt.ONE_POINT_FIVE -> 150
            PlaySpeedSettingDefinitionInt.ONE_POINT_TWO_FIVE -> 125
            PlaySpeedSettingDefinitionInt.ONE -> 100
            PlaySpeedSettingDefinitionInt.ZERO_POINT_SEVEN_FIVE -> 75
            PlaySpeedSettingDefinitionInt.ZERO_POINT_FIVE -> 50
        }
    }

    /**
     * The hash is the intValue code from 0 to 5, which keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        return intValue.intValue
    }

    override fun equals(other: Any?): Boolean {
        if (other is PlaySpeedSettingDefinition) {
            return intValue.intValue == other.intValue.intValue
        }
        // For null or any other type, this falls back to identity comparison, which gives false
        // because other cannot be this.
        return super.equals(other)
    }

    override fun toString(): String {
        val string: String = when (intValue) {
            PlaySpeedSettingDefinitionInt.TWO_POINT_ZERO -> {
                // Labels come from the application's string resources, so they follow the current
                // locale and need MyApplication to be initialized.
                return MyApplication.getInstance().getString(R.string.play_speed_setting_twoPointZero)
            }
            PlaySpeedSettingDefinitionInt.ONE_POINT_FIVE -> {
                return MyApplication.getInstance().getString(R.string.play_speed_setting_onePointFive)
            }
            PlaySpeedSettingDefinitionInt.ONE_POINT_TWO_FIVE -> {
                return MyApplication.getInstance().getString(R.string.play_speed_setting_onePointTwoFive)
            }
            PlaySpeedSettingDefinitionInt.ONE -> {
                return MyApplication.getInstance().getString(R.string.play_speed_setting_one)
            }
            PlaySpeedSettingDefinitionInt.ZERO_POINT_SEVEN_FIVE -> {
                return MyApplication.getInstance().getString(R.string.play_speed_setting_zeroPointSevenFive)
            }
            PlaySpeedSettingDefinitionInt.ZERO_POINT_FIVE -> {
                return MyApplication.getInstance().getString(R.string.play_speed_setting_zeroPointFive)
            }
        }
        return string
    }

    fun value(): PlaySpeedSettingDefinitionInt{
        return intValue
    }
}
