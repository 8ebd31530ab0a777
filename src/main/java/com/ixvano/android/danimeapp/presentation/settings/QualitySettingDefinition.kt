/*
 * Enumerates five quality levels, each pairing a 1-based integer code with video and audio
 * bitrates, a display string resource and string keys used elsewhere. toString shows the localized
 * label through the application instance, and toEventParameter appends the video bitrate to that
 * label. fromInt maps a code back to its entry by position.
 */
package com.ixvano.android.danimeapp.presentation.settings

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R

enum class QualitySettingDefinition(
    val intValue: Int,
    val videoBitrate: Int,
    val audioBitrate: Int,
    val resId: Int,
    val contentJsonName: String,
    val dASServerInterfaceValue: String,
    val faPlayRateKey: String
) {
    LOWEST(1, 350000, 350_000, R.string.quality_lowest, "lowest", "1", "minimum_quality_play_rate"),
    LOW(2, 500_000, 500_000, R.string.quality_low, "low", "2", "low_quality_play_rate"),
    MIDDLE(3, 1_500_000, 850_000, R.string.quality_middle, "middle", "3", "medium_quality_play_rate"),
    HIGH(4, 2_500_000, 2_400_000, R.string.quality_high, "high", "4", "high_quality_play_rate"),
    HIGHEST(5, 4_500_000, 4_500_000, R.string.quality_highest, "highest", "5", "maximum_quality_play_rate");

    fun toEventParameter(): String {
        // $this calls the overridden toString, so the result is the localized label followed by
        // the bitrate in parentheses, e.g. the middle label plus (1500000).
        return "$this($videoBitrate)"
    }

    override fun toString(): String {
        return MyApplication.getInstance().getString(resId)
    }

    companion object {
        private fun containsValue(value: Int): Boolean {
            entries.forEach { if (it.intValue == value) return true }
            return false
        }

        fun fromInt(value: Int): QualitySettingDefinition? {
            // Indexing by value-1 only works while intValue runs 1 to 5 in declaration order; e.g.
            // 3 gives entries[2], MIDDLE, and 0 or 6 gives null.
            return if (containsValue(value)) entries[value-1] else null
        }
    }
}
