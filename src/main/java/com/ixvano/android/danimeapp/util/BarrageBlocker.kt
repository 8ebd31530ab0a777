/*
 * isBlocking is true for reads within the delay of the last passing read; each passing read
 * restarts that window, and unBlock clears it.
 */
package com.ixvano.android.danimeapp.util

/**
 * 指定時間にブロック.
 *
 */
class BarrageBlocker(delay: Int) {
    // ブロック時間
    private val mDelay: Long

    private var mOldTime: Long = 0

    /**
     * ブロック.
     * @return true:ブロック false:なし
     */
    val isBlocking: Boolean
        get() {
            val now = System.currentTimeMillis()
            // If the clock was set back before mOldTime, the read passes and the window restarts.
            if (now - mOldTime < mDelay && now >= mOldTime) {
                return true
            }
            mOldTime = now
            return false
        }

    /**
     * 解除する.
     */
    fun unBlock() {
        mOldTime = 0
    }

    init {
        mDelay = delay.toLong()
    }
}
