package com.ixvano.android.danimeapp.player.autoskip

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * Calls checkAutoSkipStart on the main thread about once per played second: the wall-clock
 * interval shrinks as the play speed grows. The delegate is held weakly.
 */
class MonitoringTimerWrapper(checkDelegate: AutoSkipStartCheckDelegate) {

    private val delegate = WeakReference(checkDelegate)
    private val handler = Handler(Looper.getMainLooper())
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            val d = delegate.get()
            if (!running || d == null) {
                running = false
                return
            }
            d.checkAutoSkipStart()
            handler.postDelayed(this, interval(d.getPlaySpeedRate()))
        }
    }

    private fun interval(rate: Float): Long =
        if (rate > 0f) (INTERVAL_MS / rate).toLong() else INTERVAL_MS.toLong()

    fun startMonitoring() {
        handler.removeCallbacks(tick)
        running = true
        handler.post(tick)
    }

    fun finishMonitoring() {
        running = false
        handler.removeCallbacks(tick)
    }

    companion object {
        private const val INTERVAL_MS = 1000f
    }
}
