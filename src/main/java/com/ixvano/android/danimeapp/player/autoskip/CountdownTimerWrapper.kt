/*
 * Runs an Android CountDownTimer that ticks every 100 ms and reports elapsed progress to a weakly
 * held delegate. remainingTime starts at the total and follows each tick, and progress is the
 * total minus the remaining time, never below zero. On finish, remainingTime becomes 0, so the
 * last progress report equals the full total.
 */
package com.ixvano.android.danimeapp.player.autoskip

import android.os.CountDownTimer
import java.lang.ref.WeakReference

class CountdownTimerWrapper {

    private var delegate: WeakReference<CountdownProgressDelegate>? = null
    private var remainingTime: Int = 0
    private var countdownTimer: CountDownTimer? = null
    private val totalCountdownTime: Int

    private val countProgress: Int
        get() {
            // For a total of 5000 and a tick with 3200 remaining, progress is 1800.
            val process = totalCountdownTime - remainingTime
            return if (process < 0) {
                0
            } else {
                process
            }
        }

    constructor(countdownTime: Int, delegate: CountdownProgressDelegate) {
        this.totalCountdownTime = countdownTime
        this.delegate = WeakReference(delegate)
        remainingTime = countdownTime
    }

    fun isCountdownInProgress(): Boolean {
        // This is true from construction until finish or reset, even before startCountDown is
        // called.
        return remainingTime > 0
    }

    fun reset() {
        countdownTimer?.cancel()
        countdownTimer = null
        remainingTime = 0
    }

    fun startCountDown() {
        // A running countdown is never restarted; reset must clear it first.
        if (countdownTimer != null) {
            return
        }

        countdownTimer = object : CountDownTimer(remainingTime.toLong(), TIME_INTERVAL) {
            override fun onFinish() {
                remainingTime = 0
                delegate?.get()?.updateView(countProgress)
                delegate?.get()?.onFinishCountdown()
            }

            override fun onTick(millisUntilFinished: Long) {
                remainingTime = millisUntilFinished.toInt()
                delegate?.get()?.updateView(countProgress)
            }
        }.start()
    }

    companion object {
        private const val TIME_INTERVAL = 100L
    }
}
