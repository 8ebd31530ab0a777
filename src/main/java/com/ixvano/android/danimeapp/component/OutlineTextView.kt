/*
 * Draws outlined text by letting the TextView draw itself twice per frame. The first pass uses the
 * outline colour with a round-joined fill-and-stroke paint; the second pass draws the fill colour
 * with a plain fill on top. setTextColor is overridden to store the fill colour only, so colour
 * changes take effect at the next onDraw.
 */
package com.ixvano.android.danimeapp.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 文字列に縁取りをつける CustomView。
 */
class OutlineTextView : AppCompatTextView {

    /**
     * Outline width in pixels, 1 dp by default; for example 3 px at density 3.
     */
    private var outlineWidth = 1f * context.resources.displayMetrics.density

    // 縁取りの色。
    private var fillAndStrokeColor = Color.WHITE
    // 塗りつぶしの色。
    private var fillColor = Color.BLACK

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onDraw(canvas: Canvas) {
        // まず、縁取りを描画。
        super.setTextColor(fillAndStrokeColor)
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = outlineWidth
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        // The stroke spreads past each glyph edge by half its width, so after the second pass a
        // ring of this colour stays around each letter.
        super.onDraw(canvas)

        // 次に、塗りつぶしの描画。
        super.setTextColor(fillColor)
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        // With a zero stroke and FILL style the glyphs are drawn at normal size over the outline.
        paint.strokeWidth = 0f
        super.onDraw(canvas)
    }

    // 縁取りの幅をパラメータで指定された幅に設定する。
    fun setOutLineWidth(width: Int) {
        // The width is given in dp and scaled by the display density; for example 2 at density 2.5
        // gives 5 px.
        outlineWidth = width * context.resources.displayMetrics.density
    }

    // 縁取りの色を設定する。
    fun setStrokeColor(color: Int) {
        fillAndStrokeColor = color
    }

    /**
     * This does not call the superclass; the stored colour is applied through super.setTextColor
     * inside onDraw.
     */
    override fun setTextColor(color: Int) {
        fillColor = color
    }
}
