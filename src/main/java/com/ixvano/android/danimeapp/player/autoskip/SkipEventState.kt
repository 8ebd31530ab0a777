package com.ixvano.android.danimeapp.player.autoskip

/**
 * How a skip started, as sent with the auto-skip start event.
 */
class SkipEventState(private val value: SkipEventStateInt) {

    val fASkipEventState: String
        get() = when (value) {
            SkipEventStateInt.COUNTDOWN_FINISH -> "countdownFinish"
            SkipEventStateInt.BUTTON_TAP -> "buttonTap"
            SkipEventStateInt.FORCE_SKIP -> "forceSkip"
        }

    enum class SkipEventStateInt(val id: Int) {
        COUNTDOWN_FINISH(0),
        BUTTON_TAP(1),
        FORCE_SKIP(2)
    }
}
