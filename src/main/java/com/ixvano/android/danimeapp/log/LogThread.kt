/*
 * Runs dispatched Runnables one at a time, in the order posted, on one background HandlerThread
 * that is created and started on the first dispatch.
 */
package com.ixvano.android.danimeapp.log

import android.os.Handler
import android.os.HandlerThread

class LogThread private constructor() {
    companion object {

        private val handlerThread by lazy { HandlerThread("log_single_thread").apply { start() } }

        private val handler by lazy { Handler(handlerThread.looper) }

        fun dispatch(runnable: Runnable) {
            handler.post(runnable)
        }

    }
}
