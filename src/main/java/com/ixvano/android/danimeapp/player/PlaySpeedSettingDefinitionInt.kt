/*
 * Six speed choices with fixed codes from 0 to 5, ordered fastest to slowest.
 * PlaySpeedSetting.getDefinitionValue turns these codes back into definitions. all lists them in
 * the same order, and count is its size, 6.
 */
package com.ixvano.android.danimeapp.player

enum class PlaySpeedSettingDefinitionInt(val intValue: Int) {
    TWO_POINT_ZERO(0),
    ONE_POINT_FIVE(1),
    ONE_POINT_TWO_FIVE(2),
    ONE(3),
    ZERO_POINT_SEVEN_FIVE(4),
    ZERO_POINT_FIVE(5);

    companion object {
        val count: Int
            get() = all.size
        val all: List<PlaySpeedSettingDefinitionInt>
            get() = listOf(
                TWO_POINT_ZERO,
                ONE_POINT_FIVE,
                ONE_POINT_TWO_FIVE,
                ONE,
                ZERO_POINT_SEVEN_FIVE,
                ZERO_POINT_FIVE
            )
    }
}
