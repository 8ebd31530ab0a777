package com.ixvano.android.danimeapp.player.autoskip

/**
 * Receives the state a countdown ended in.
 */
internal interface CountdownDelegate {
    fun finishCountDown(cancelEventState: SkipEventState)
}
