/*
 * Marker view that is shown centred over a seek bar's thumb position, or hidden while keeping its
 * layout space.
 */
package com.ixvano.android.danimeapp.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar

class SeekBarMarkerView : View {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Thumb x is the bar's x plus left padding plus progress/max of the padded track width; for
     * example x 0, paddings 20 and 20, width 440 and progress 25 of 100 give 20 + 0.25 * 400 =
     * 120.
     */
    private fun getThumbCenterX(seekBar: SeekBar) =
        seekBar.x + (seekBar.paddingLeft + seekBar.progress.toFloat() / seekBar.max * (seekBar.width - (seekBar.paddingLeft + seekBar.paddingRight)))

    fun hide() {
        visibility = View.INVISIBLE
    }

    fun show(seekBar: SeekBar) {
        // Subtracts half of this view's width so its centre sits on that point.
        x = getThumbCenterX(seekBar) - width.toFloat() / 2
        visibility = View.VISIBLE
    }
}
