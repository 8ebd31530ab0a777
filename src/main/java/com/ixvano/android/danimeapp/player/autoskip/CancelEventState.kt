/*
 * Wraps a cancel reason and maps each of the four values to a fixed event name string.
 */
package com.ixvano.android.danimeapp.player.autoskip

class CancelEventState(private val value: CancelEventStateInt) {

    val fASkipEventState: String
        get() {
            val event: String
            when (this.value) {
                CancelEventStateInt.COUNTDOWN_IN_PROGRESS -> event = "countdownInProgress"
                CancelEventStateInt.IN_MANUAL_SKIP -> event = "inManualSkip"
                CancelEventStateInt.EXITED_SKIP_CHAPTER -> event = "exitedSkipChapter"
                CancelEventStateInt.SEEK_IN_SKIP_CHAPTER -> event = "seekInSkipChapter"
            }
            return event
        }

    /**
     * The id values are not read in this file; because the when above covers every constant, any
     * new constant also needs a name there.
     */
    enum class CancelEventStateInt(val id: Int) {
        COUNTDOWN_IN_PROGRESS(0),
        IN_MANUAL_SKIP(1),
        EXITED_SKIP_CHAPTER(2),
        SEEK_IN_SKIP_CHAPTER(3)
    }

}
