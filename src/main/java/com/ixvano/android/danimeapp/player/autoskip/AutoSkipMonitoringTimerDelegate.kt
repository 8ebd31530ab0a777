/*
 * Callbacks through which the monitoring timer reads UI and playback state, such as readiness,
 * availability, button and countdown, and reports entering or leaving skip chapters.
 */
package com.ixvano.android.danimeapp.player.autoskip

interface AutoSkipMonitoringTimerDelegate {
    fun isAutoSkipReady(): Boolean
    fun isAutoSkipAvailable(monitoringContentId: String, currentPlaybackTimeSecond: Int): Boolean
    fun canStartMonitoring(): Boolean
    fun enteredAutoSkipChapter(skipInfo: AutoSkipInfo)
    fun enteredForceSkipChapter(skipInfo: AutoSkipInfo)
    fun isAutoSkipButtonShown(): Boolean
    fun isCountdownInProgress(): Boolean
    fun isEqualCurrentAutoSkipChapter(chapterOrder: Int): Boolean
    fun exitCurrentAutoSkipChapter()
}
