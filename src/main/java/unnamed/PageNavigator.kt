package unnamed

class PageNavigator(currentPage: BookPageNavigator) {
    /**
     * 現在のページ情報を提供する型
     */
    private var pageTracker = PageTracker()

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
        // A null index returns the tracker to its initial position.
        pageTracker.setPageIndex(null)
    }

    /**
     * 呼び出し側契機でページを設定。
     * @param i [Int] インデックス
     */
    fun setPageIndex(i: Int) {
        pageTracker.setPageIndex(i)
    }
}
