/*
 * Lets a monitoring timer run the auto-skip check and read the current playback speed.
 */
package com.ixvano.android.danimeapp.player.autoskip

interface AutoSkipStartCheckDelegate {
    fun checkAutoSkipStart()
    fun getPlaySpeedRate(): Float
}
