package com.ixvano.android.danimeapp.book.viewer

/**
 * The part of the page a tap falls in. A strip of the given height along the top is TOP; the rest
 * is split in thirds across the reading direction: the outer thirds turn the page, the middle one
 * is CENTER.
 */
enum class TapArea {
    CENTER, TOP, LEFT, RIGHT, UP, DOWN;

    companion object {
        /** Left and right thirds of a page read across; an unknown width counts as CENTER. */
        fun fromHorizontalTap(width: Int?, x: Float, y: Float, topMarginDp: Float, density: Float): TapArea {
            if (width == null || width <= 0) {
                return CENTER
            }
            if (y < topMarginDp * density) {
                return TOP
            }
            return when {
                x < width / 3f -> LEFT
                x > width * 2f / 3f -> RIGHT
                else -> CENTER
            }
        }

        /** Upper and lower thirds of a page read downwards; an unknown height counts as CENTER. */
        fun fromVerticalTap(height: Int?, y: Float, topMarginDp: Float, density: Float): TapArea {
            if (height == null || height <= 0) {
                return CENTER
            }
            if (y < topMarginDp * density) {
                return TOP
            }
            return when {
                y < height / 3f -> UP
                y > height * 2f / 3f -> DOWN
                else -> CENTER
            }
        }
    }
}
