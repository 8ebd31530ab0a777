package com.ixvano.android.danimeapp.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

class AspectFitByWidthImageView
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : AppCompatImageView(context, attrs, defStyleAttr) {

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        // When the parent does not fix the height, it is derived from the content width and the
        // drawable ratio: width 1000, no padding, drawable 400x300 gives 750. Without a drawable
        // of positive intrinsic width, the parent's height spec is used as is.
        val d = drawable
        val finalHeightSpec =
            if (d != null && d.intrinsicWidth > 0 && (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED || View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST)) {
                View.MeasureSpec.makeMeasureSpec(
                    paddingTop + paddingBottom + (View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight) * d.intrinsicHeight / d.intrinsicWidth,
                    View.MeasureSpec.EXACTLY
                )
            } else {
                heightMeasureSpec
            }

        super.onMeasure(widthMeasureSpec, finalHeightSpec)
    }
}
