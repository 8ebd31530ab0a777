/*
 * Orders quality settings by ascending video bitrate, so sorting with it puts the lowest-bitrate
 * setting first and equal bitrates compare as 0.
 */
package com.ixvano.android.danimeapp.analytics

import com.ixvano.android.danimeapp.presentation.settings.QualitySettingDefinition

class BitrateComparator : Comparator<QualitySettingDefinition> {
    override fun compare(
        first: QualitySettingDefinition,
        second: QualitySettingDefinition
    ): Int {
        return compareValues(first.videoBitrate, second.videoBitrate)
    }
}
