/*
 * Keeps title ids in the title_continuous_book table; adds and removes go straight to it, and
 * reads are mapped through TitleMapList.
 */
package unnamed

class ContinuousBookTitles {

    private val store = TitleTable("title_continuous_book")

    @Throws(Exception::class)
    fun addTitleIds(titleIds: List<String>) {
        store.insertTitleIds(titleIds)
    }

    /**
     * Null when queryAll returns null.
     */
    fun getTitleIds(): List<String>? =
        store.queryAll()
            ?.run(::TitleMapList)
            ?.getTitles()
            ?.map { it.titleId }

    @Throws(Exception::class)
    fun removeTitleIds(titleIds: List<String>) {
        store.deleteByTitleIds(titleIds)
    }
}
