/*
 * Lets the pager take the measured height of its first child when the parent leaves the height
 * open (AT_MOST or UNSPECIFIED); an EXACTLY height is used unchanged.
 */
package com.ixvano.android.danimeapp.component

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * 子Viewの高さに応じてリサイズする ViewPager
 */
class WrapHeightByChildViewPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        // With no children the spec stays as given. Example: AT_MOST 800 with a first child
        // measuring 300 gives EXACTLY 300.
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.UNSPECIFIED) {
            val count = childCount
            if (count != 0) {
                // 先頭の子Viewの高さに合わせる
                val childView = getChildAt(0)
                // The child is measured with the pager's own specs, so an AT_MOST limit also caps
                // the child.
                childView.measure(widthMeasureSpec, heightMeasureSpec)
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(childView.measuredHeight, MeasureSpec.EXACTLY)
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
