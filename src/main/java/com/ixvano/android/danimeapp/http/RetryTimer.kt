/*
 * Runs one block on the main looper after a delay. Each schedule creates a new Handler and keeps
 * only the latest, so invalidate removes only tasks posted by the last schedule.
 */
package com.ixvano.android.danimeapp.http

import android.os.Handler
import android.os.Looper

/**
 * Retry処理用のシンプルなTimerクラス.
 */
class RetryTimer {
    private var timer: Handler? = null

    fun invalidate() {
        timer?.let {
            it.removeCallbacksAndMessages(null)
            timer = null
        }
    }

    fun schedule(timeInterval: Long,
                 block: () -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        val task = Runnable {
            block()
            timer = null
        }
        handler.postDelayed(task, timeInterval)
        timer = handler
    }
}
