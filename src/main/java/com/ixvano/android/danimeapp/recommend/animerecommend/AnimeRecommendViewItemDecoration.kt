package com.ixvano.android.danimeapp.recommend.animerecommend

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces the recommended-title cells of the horizontal list: a gap after every cell but the last.
 */
class AnimeRecommendViewItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val last = (parent.adapter?.itemCount ?: 0) - 1
        val gap = (SPACE_DP * view.resources.displayMetrics.density).toInt()
        outRect.set(0, 0, if (position in 0 until last) gap else 0, 0)
    }

    companion object {
        private const val SPACE_DP = 8
    }
}
