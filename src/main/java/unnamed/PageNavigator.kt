package unnamed

class PageNavigator(currentPage: BookPageNavigator) {
    /**
     * 現在のページ情報を提供する型 (the page number that the slider sets wins over the viewer's page)
     */
    private val pageTracker: BookPageNavigator = currentPage

    /**
     * 現在のページ
     */
    var currentPage: BookPageNavigator = currentPage
        /**
         * Only settable inside this class; nothing shown here reassigns it.
         */
        private set

    /**
     * ページ位置を初期状態にリセットする。
     */
    fun reset() {
        // Zero returns the tracker to the viewer's current page.
        pageTracker.resetPageNumber()
    }

    /**
     * 呼び出し側契機でページを設定。
     * @param index [Int] インデックス
     */
    fun setPageIndex(index: Int) {
        pageTracker.setPageNumber(index)
    }
}
