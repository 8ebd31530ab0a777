/*
 * Keeps an in-memory list of book records and reconciles it with the book contents store and
 * server library info. loadFromDatabase or updateFromServerInfo replace titles.
 * updateFromServerData reads titles to decide whether each server record is an update or an
 * insert, so titles should be loaded first.
 */
package unnamed

import com.ixvano.android.danimeapp.book.library.BookLibraryInfoResult
import com.ixvano.android.danimeapp.log.Log

class TitleRepository {
    var titles: List<BookRecord> = ArrayList()
        private set
    var listener: SyncListener? = null

    /**
     * Deletes every stored row and returns the store's success flag.
     */
    fun checkDatabase(): Boolean {
        val contentsStore = BookContentsStore()
        return contentsStore.deleteAll()
    }

    fun applyServerInfo(serverInfo: BookLibraryInfoResult) {
        val synchronizer = DownloadListSynchronizer()
        synchronizer.synchronize(titles, serverInfo.bookInformationList)
    }

    fun loadFromDatabase() {
        val contentsStore = BookContentsStore()
        // A null result from the store becomes an exception and leaves titles unchanged.
        val loaded = contentsStore.findAll() ?: throw Exception("database error")
        titles = loaded
    }

    @Throws(Exception::class)
    fun updateFromServerInfo(serverInformation: BookLibraryInfoResult) {
        if (serverInformation.bookInformationList.isEmpty()) {
            Log.v("update data is nothing")
            return
        }

        val contentsStore = BookContentsStore()
        val contentIds = ArrayList<String>()
        serverInformation.bookInformationList.forEach { contentIds.add(it.contentId) }
        val dbRecords = contentsStore.findByContentIds(contentIds)
            ?: throw Exception("database error")

        // Replaces titles with only the records whose content ids appear in the server list.
        titles = dbRecords
    }

    @Throws(Exception::class)
    fun updateFromServerData(serverDataList: List<BookRecord>) {
        val contentsStore = BookContentsStore()
        if (serverDataList.isEmpty()) {
            Log.v("update data is nothing")
            return
        }

        val inserts = ArrayList<BookRecord>()
        val updates = ArrayList<BookContent>()

        // Matches by contentId against the cached titles. titles is not refreshed after the writes
        // below, and the listener receives only the inserted records.
        serverDataList.forEach { serverRecord ->
            val existing = titles.firstOrNull { it.contentId == serverRecord.contentId }
            if (existing != null) {
                updates.add(serverRecord.mergeWith(existing))
            } else {
                inserts.add(serverRecord)
            }
        }

        contentsStore.updateAll(updates)
        contentsStore.insertAll(inserts)
        contentsStore.deleteExpired()

        if (inserts.isNotEmpty()) {
            listener?.onNewBooksDetected(inserts)
        }
    }
}
