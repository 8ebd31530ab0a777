/*
 * Receives countdown progress updates and a single call when the countdown finishes.
 */
package com.ixvano.android.danimeapp.player.autoskip

interface CountdownProgressDelegate {
    fun updateView(progress: Int)
    fun onFinishCountdown()
}
