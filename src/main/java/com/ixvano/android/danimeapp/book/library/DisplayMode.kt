package com.ixvano.android.danimeapp.book.library

/**
 * How the book library shows a series: as a grid of blocks or as a list. The value is what is
 * stored under PreferenceKeys.displayMode; with nothing stored the mode is Block.
 * (unnamed.DisplayMode is a different type: the viewer's gutter mode.)
 */
enum class DisplayMode(val value: Int) {
    Block(0),
    List(1)
}
