/*
 * Receives the end of a skip countdown together with the event state behind it.
 */
package com.ixvano.android.danimeapp.player.autoskip

interface CountdownDelegate {
    fun finishCountDown(cancelEventState: SkipEventState)
}
