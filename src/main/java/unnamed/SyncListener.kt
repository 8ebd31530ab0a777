package unnamed

/** Told of the volumes that a library sync inserted (NewBookDetector). */
interface SyncListener {
    fun onNewBooksDetected(newData: List<BookRecord>)
}
