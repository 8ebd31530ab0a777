/*
 * Adds, lists and removes title IDs in the title_sale table; getTitles converts the raw query
 * result and returns null when the query yields null.
 */
package unnamed

class SaleTitleManager {
    private val titleStore: TitleTable = TitleTable("title_sale")

    @Throws(Exception::class)
    fun removeTitles(titleIds: List<String>) {
        titleStore.deleteByTitleIds(titleIds)
    }

    @Throws(Exception::class)
    fun getTitles(): List<String>? {
        val list = titleStore.queryAll()
        return list?.let { TitleListConverter(it).convert() }
    }

    @Throws(Exception::class)
    fun addTitles(titleIds: List<String>) {
        titleStore.insertTitleIds(titleIds)
    }
}
