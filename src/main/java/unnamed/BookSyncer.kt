/*
 * Reconciles a fetched list of book entries with the local content store. sync splits the entries
 * into active and archived records, loads the stored records for all their content ids, runs the
 * download-list synchronizer over them, then merges the active records into the store and deletes
 * the archived ones. Each step creates its own store or manager rather than sharing one, and the
 * listener, if set, hears only about records inserted as new.
 */
package unnamed

class BookSyncer(val datas: List<BookEntry>) {

    /**
     * Optional; when null, newly inserted books are stored without any notification.
     */
    var listener: SyncListener? = null

    /**
     * Copies one entry into a record, not downloaded (BookEntry.toRecord).
     */
    fun toSyncItem(entry: BookEntry): BookRecord = entry.toRecord()

    /**
     * Each archived record is converted to a ContentInfo2, then the archive manager runs
     * deleteArchived first and deleteTitles with every converted title id second.
     */
    fun submitBatch(archivedBooks: List<BookRecord>) {
        val contents = archivedBooks.map { ContentInfo2.fromInfoData(it) }
        val archive = BookArchiveManager(contents)
        val titleIds = contents.map { it.titleId }
        archive.deleteArchived()
        archive.deleteTitles(titleIds)
    }

    fun splitBooks(): kotlin.Pair<List<BookRecord>, List<BookRecord>> {
        val normalBooks = mutableListOf<BookEntry>()
        val archivedBooks = mutableListOf<BookEntry>()

        // Any status other than ARCHIVED counts as active, and input order is kept in both lists.
        datas.forEach { bookEntry ->
            if (bookEntry.archiveStatus == ArchiveStatus.ARCHIVED) {
                archivedBooks.add(bookEntry)
            } else {
                normalBooks.add(bookEntry)
            }
        }

        val retainedBooks = normalBooks.map { toSyncItem(it) }
        val deletedBooks = archivedBooks.map { toSyncItem(it) }

        return kotlin.Pair(retainedBooks, deletedBooks)
    }

    @Throws(Exception::class)
    fun sync() {
        val bookRecords = BookContentsStore()
        val (active, archived) = splitBooks()
        val allBooks = active + archived
        val allIds = allBooks.map { it.contentId }
        // A null lookup result aborts sync with an exception before the synchronizer or any store
        // write runs.
        val storedRecords = bookRecords.findByContentIds(allIds) ?: throw Exception("can not get data from DB")
        // 同期処理
        val synchronizer = DownloadListSynchronizer()
        synchronizer.synchronize(storedRecords, datas)
        mergeResults(active, storedRecords)
        submitBatch(archived)
    }

    /*
    active = 引っ張ってきたデータ
    storedRecords = データベースの状態
     */
    @Throws(Exception::class)
    fun mergeResults(active: List<BookRecord>, storedRecords: List<BookRecord>) {
        val bookRecords = BookContentsStore()

        // Active records already in storedRecords are merged and updated. The rest are inserted and
        // reported as added.
        val notifyList = mutableListOf<BookRecord>()
        val mergedList = mutableListOf<BookContent>()

        active.forEach { record ->
            val storedRecord = storedRecords.firstOrNull { it.contentId == record.contentId }
            if (storedRecord != null) {
                mergedList.add(record.mergeWith(storedRecord))
            } else {
                notifyList.add(record)
            }
        }

        // Updates run before inserts, and both calls are made even when their lists are empty.
        bookRecords.updateAll(mergedList)
        bookRecords.insertAll(notifyList)

        if (notifyList.isNotEmpty()) {
            listener?.onNewBooksDetected(notifyList)
        }
    }

}
