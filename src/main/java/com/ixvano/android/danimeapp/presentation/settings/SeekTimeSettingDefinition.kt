/*
 * Defines four seek intervals, each with a persisted position, a length in seconds and a display
 * string. SeekTimeSetting stores the position, and init maps it back, returning null for unknown
 * values. The helper methods turn an interval into milliseconds or into second-count strings for
 * the two seek directions.
 */
package com.ixvano.android.danimeapp.presentation.settings

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.R

enum class SeekTimeSettingDefinition(
    val position: Int,
    private val seekTime: Int,
    val resId: Int
) {
    TEN_SECONDS(0,10,R.string.seek_time_ten_seconds),
    THIRTY_SECONDS(1,30,R.string.seek_time_thirty_seconds),
    SIXTY_SECONDS(2,60,R.string.seek_time_sixty_seconds),
    NINETY_SECONDS(3,90,R.string.seek_time_ninety_seconds);

    fun getDisplayName(): String {
        return MyApplication.getInstance().getString(resId)
    }

    fun getSeekTimeMilliSeconds(): Int {
        // e.g. THIRTY_SECONDS gives 30 * 1000 = 30000.
        return seekTime * 1000
    }

    fun seekTimeToFAStringForFfwd(): String {
        return when (this) {
            TEN_SECONDS -> "10"
            THIRTY_SECONDS -> "30"
            SIXTY_SECONDS -> "60"
            NINETY_SECONDS -> "90"
        }
    }

    fun seekTimeToFAStringForRew(): String {
        return when (this) {
            TEN_SECONDS -> "10"
            THIRTY_SECONDS -> "30"
            SIXTY_SECONDS -> "60"
            NINETY_SECONDS -> "90"
        }
    }

    companion object {
        /**
         * Searches by the position field rather than the ordinal; e.g. 3 returns NINETY_SECONDS
         * and -1 returns null.
         */
        fun init(position: Int): SeekTimeSettingDefinition? {
            SeekTimeSettingDefinition.entries.forEach { seekTime ->
                if (seekTime.position == position) {
                    return seekTime
                }
            }
            return null
        }
    }
}
