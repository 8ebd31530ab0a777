package com.ixvano.android.danimeapp.component

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * Heightのサイズで幅の広さも決める LinearLayout。
 */
class HeightSquareLayout : LinearLayout {

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?) : super(context)

    /**
     * Heightのサイズで幅の広さも決める。
     *
     * @param widthMeasureSpec 幅の MeasureSpec (使用しない)
     * @param heightMeasureSpec 高さの MeasureSpec (幅にも使用する)
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is passed for both axes, so the width is measured the same as the height
        // and the width spec is ignored.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec)
    }
}
