/*
 * Drives the auto-skip label and progress bar. startAutoSkip shows the action's message, sizes the
 * bar to the wait time and runs a CountdownTimerWrapper, which reports back through updateView and
 * onFinishCountdown. startManualSkip only sets the label and disables the bar. When the countdown
 * ends the delegate gets COUNTDOWN_FINISH; it is held weakly, so once it is collected the finish
 * event is dropped.
 */
package com.ixvano.android.danimeapp.player.autoskip

import android.widget.ProgressBar
import android.widget.TextView

import java.lang.ref.WeakReference

class AutoSkipButtonViewGroup(
    private val autoSkipMessageLabel: TextView,
    private val autoSkipProgressView: ProgressBar,
    delegate: CountdownDelegate
) : CountdownProgressDelegate {

    private var delegate: WeakReference<CountdownDelegate>? = null
    private var countdownTimer: CountdownTimerWrapper? = null

    init {
        this.delegate = WeakReference(delegate)
    }

    /**
     * Stops and discards the timer, so isCountdownInProgress reports false until the next
     * startAutoSkip.
     */
    fun reset() {
        countdownTimer?.reset()
        countdownTimer = null
    }

    fun resetProgress() {
        autoSkipProgressView.setProgress(0, false)
    }

    private fun changeProgressForAutoSkip(waitTime: Int) {
        autoSkipProgressView.isEnabled = true
        // Max equals the wait time, so timer progress maps directly; with a wait of 5000 the bar
        // fills at 5000, in the same unit as skipWaitTime.
        autoSkipProgressView.max = waitTime
        resetProgress()
    }

    private fun changeProgressForManualSkip() {
        autoSkipProgressView.isEnabled = false
        resetProgress()
    }

    fun startAutoSkip(autoSkipInfo: AutoSkipInfo) {
        autoSkipMessageLabel.text = autoSkipInfo.actionType.getSkipMessage()
        changeProgressForAutoSkip(autoSkipInfo.skipWaitTime)
        countdownTimer = CountdownTimerWrapper(autoSkipInfo.skipWaitTime, this)
        countdownTimer?.startCountDown()
    }

    fun isCountdownInProgress() : Boolean {
        return countdownTimer?.isCountdownInProgress() ?: false
    }

    fun startManualSkip(autoSkipInfo: AutoSkipInfo) {
        autoSkipMessageLabel.text = autoSkipInfo.actionType.getSkipMessage()
        changeProgressForManualSkip()
    }

    override fun onFinishCountdown() {
        delegate?.get()?.finishCountDown(SkipEventState(SkipEventState.SkipEventStateInt.COUNTDOWN_FINISH))
    }

    override fun updateView(progress: Int) {
        autoSkipProgressView.setProgress(progress, true)
    }
}
