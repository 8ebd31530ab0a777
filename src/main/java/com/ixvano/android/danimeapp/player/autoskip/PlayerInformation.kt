package com.ixvano.android.danimeapp.player.autoskip

/**
 * The playback state AutoSkipMonitoringTimer polls. currentPlaybackTime is in milliseconds.
 */
interface PlayerInformation {
    val currentPlaybackTime: Int
    val isCast: Boolean
    val playSpeedRate: Float
    fun continuousPlaybackMode(): Boolean
    fun isGoToNextContent(): Boolean
}
