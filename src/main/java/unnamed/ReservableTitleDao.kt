package unnamed

/** The title ids of title_reservable (titles with a volume that can be reserved). */
class ReservableTitleDao {
    private val store = TitleTable("title_reservable")

    /** Null, not an empty list, when the query gives no cursor. */
    fun findAll(): List<TitleId2>? = store.queryAll()?.run(::TitleMapList)?.getTitles()

    @Throws(Exception::class)
    fun insertAll(titleIds: List<String>) {
        store.insertTitleIds(titleIds)
    }

    @Throws(Exception::class)
    fun deleteAll(titleIds: List<String>) {
        store.deleteByTitleIds(titleIds)
    }
}
