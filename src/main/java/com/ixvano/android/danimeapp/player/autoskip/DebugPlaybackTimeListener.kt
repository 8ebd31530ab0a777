/*
 * Called after each auto-skip start check to refresh debug information.
 */
package com.ixvano.android.danimeapp.player.autoskip

interface DebugPlaybackTimeListener {
    fun updateDebugInfo()
}
