/*
 * Keeps the table-of-contents title and the chapter list for the open book; callers set the title,
 * then call loadChapters to rebuild the chapters from the viewer bridge, and read both back.
 */
package unnamed

class TocState {
    var chapters: Array<BookTocItem> = arrayOf()
        private set

    private var tocTitle = ContentTitleBuilder("","")

    val tocTitleString: String?
        get() {
            return tocTitle.getDisplayTitle()
        }

    fun setTocTitle(bookTocTitle: ContentTitleBuilder){
        tocTitle = bookTocTitle
    }

    /**
     * Returns early and keeps the old chapters when no bridge or navigation items exist. Each item
     * gets its array position as index; a null item still yields an entry with null title, page
     * label and href.
     */
    fun loadChapters(){
        val bridge : ViewBridge = ViewBridge.getInstance() ?: return
        val tocChapters: Array<ItemHolder> = bridge.getNavigationItems()?: return
        chapters = emptyArray()
        val bookTocItems: MutableList<BookTocItem> = java.util.ArrayList()
        for (i in tocChapters.indices){
            val tocChapter: ItemHolder? = tocChapters[i]
            val bookTocItem = BookTocItem()
            bookTocItem.setIndex(i)
            bookTocItem.setTitle(tocChapter?.getTitle())
            bookTocItem.setPageLabel(tocChapter?.getPageNumber()?.toString())
            bookTocItem.setHref(tocChapter?.getHref())
            bookTocItems.add(bookTocItem)
        }
        chapters = bookTocItems.toTypedArray<BookTocItem>()
    }
}
