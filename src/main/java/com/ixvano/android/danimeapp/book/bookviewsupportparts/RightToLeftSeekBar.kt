/*
 * A SeekBar drawn and touched in mirror image, so its track runs from right to left. Drawing is
 * flipped about the center, and each touch x is flipped the same way before the superclass handles
 * it.
 */
package com.ixvano.android.danimeapp.book.bookviewsupportparts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatSeekBar

class RightToLeftSeekBar : AppCompatSeekBar {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // 描画時に全体を水平方向に反転
    override fun onDraw(canvas: Canvas) {
        canvas.scale(-1f, 1f, width / 2.toFloat(), height / 2.toFloat())

        super.onDraw(canvas)
    }

    // タッチした座標を反転
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // On a 400-pixel-wide bar, a touch at x=100 is handled as x=300, which matches where the
        // mirrored thumb is drawn.
        event.setLocation(width - event.x, event.y)
        return super.onTouchEvent(event)
    }
}
