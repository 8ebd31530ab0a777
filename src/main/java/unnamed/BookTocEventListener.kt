package unnamed

/**
 * The viewer screen as the reader and the table-of-contents screens reach it: opening the
 * contents and series screens, and moving to a picked entry (the success callback runs once the
 * page is shown, the error callback when the move failed).
 */
interface BookTocEventListener {
    fun showSeriesDetail()
    fun showComicToc(bookComicToc: BookComicToc)
    fun showLightNovelToc(bookLightNovelToc: BookLightNovelToc)
    fun moveToTocItem(bookTocItem: BookTocItem, successCallback: Function0<Unit>, errorCallback: Function0<Unit>)
    fun jumpToTocItem(bookTocItem: BookTocItem, successCallback: Function0<Unit>, errorCallback: Function0<Unit>)
    fun isPageBoundary(): Boolean
    /** A reflow book's shown page changed. */
    fun updatePageInfo(pageInfo: BookPageNavigator)
    /** A fixed-layout or webtoon book's shown page changed. */
    fun updateAnimationController(animationController: AnimationController)
}
