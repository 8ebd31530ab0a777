/*
 * Tracks which quality setting the current bitrate falls into and reports it on flush. updateRate
 * creates a QualityPlayTimer on the first match and switches it on later matches. flush sends the
 * timer's bundle with a fixed screen name and clears it, so the next update starts a new timer.
 */
package com.ixvano.android.danimeapp.analytics

import android.os.Bundle
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingDefinition
import unnamed.AnalyticsEvent
import unnamed.QualityPlayTimer

class QualityRateTracker {
    private var pendingRate: QualityPlayTimer? = null
    fun updateRate(selectedQuality: QualitySettingDefinition, bitrate: Int) {
        // A zero bitrate leaves any pending timer as it is.
        if (bitrate == 0) return // ignore

        QualitySettingDefinition
            .entries
            .sortedWith(BitrateComparator())
            .forEach {
                // Ascending order makes the first fit the smallest. For example, settings of 500,
                // 1500 and 3000 with input 1200 pick 1500, while input above every setting changes
                // nothing.
                if (bitrate <= it.videoBitrate) {
                    pendingRate
                        ?.switchQuality(it)
                        ?: run {
                            pendingRate = QualityPlayTimer(
                                selectedQuality = selectedQuality,
                                playingQuality = it
                            )
                        }
                    return
                }
            }
    }

    fun flush() {
        val currentRate = pendingRate ?: return
        FADispatcher.instance.sendEvent(AnalyticsEvent.PLAY_RATE_FOR_EACH_QUALITY,
            Bundle().apply {
                putString("screen_name", SCREEN_NAME)
                putAll(currentRate.toBundle())
            }
        )
        pendingRate = null
    }

    private companion object {
        const val SCREEN_NAME = "Player"
    }
}
