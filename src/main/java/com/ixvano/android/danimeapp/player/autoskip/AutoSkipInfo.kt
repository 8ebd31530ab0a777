package com.ixvano.android.danimeapp.player.autoskip

/**
 * What AutoSkipMonitoringTimer hands to the skip button on entering a skip chapter. chapterEndTime
 * is in milliseconds, skipWaitTime is the countdown length in milliseconds.
 */
class AutoSkipInfo(
    val order: Int,
    val chapterEndTime: Int,
    val skipWaitTime: Int,
    val actionType: AutoSkipActionType,
    val isManualSkip: Boolean,
    val skipChapterPosition: SkipChapterPosition
)
