package unnamed

/** Told by the page slider views while the user drags the slider and when a page is chosen. */
interface PageChangeListener {
    fun onPageSliding(page: Int)
    fun onPageSelected(page: Int)
}
