/*
 * Callbacks for auto-skip actions, each keyed by the chapter order, plus the sendFA methods, which
 * report auto-skip start and cancel events with the skipped chapter position.
 */
package com.ixvano.android.danimeapp.player.autoskip

interface AutoSkipActionDelegate {

    fun canceledAutoSkip(order: Int)
    fun changedManualSkip(order: Int)
    fun skipToChapterEnd(order: Int, duration: Int)
    fun skipToTermination(order: Int)
    fun skipToNextEpisode(order: Int)

    fun sendFAAutoSkipStart(skipEventState: SkipEventState, skippedChapterPosition: SkipChapterPosition)
    fun sendFAAutoSkipCancel(cancelEventState: CancelEventState, skippedChapterPosition: SkipChapterPosition)
}
