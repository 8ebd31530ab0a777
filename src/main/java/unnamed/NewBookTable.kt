package unnamed

/** The title ids of title_new_book (titles with a new volume not yet bought). */
class NewBookTable {
    private val titleStore: TitleTable = TitleTable("title_new_book")

    /** Null, not an empty list, when the query gives no cursor. */
    @Throws(Exception::class)
    fun loadBooks(): List<String>? = titleStore.queryAll()?.let { TitleListConverter(it).convert() }

    @Throws(Exception::class)
    fun insert(titleIds: List<String>) {
        titleStore.insertTitleIds(titleIds)
    }

    @Throws(Exception::class)
    fun delete(titleIds: List<String>) {
        titleStore.deleteByTitleIds(titleIds)
    }
}
