package unnamed

/** The volumes that the download queue has started in this process, and which of them completed. */
class CompletedBookStore {
    private val started = LinkedHashMap<String, ContentSummary>()
    private val completed = HashSet<String>()

    @Synchronized
    fun register(summary: ContentSummary) {
        started[summary.contentId] = summary
        completed.remove(summary.contentId)
    }

    @Synchronized
    fun markCompleted(contentId: String) {
        if (started.containsKey(contentId)) completed.add(contentId)
    }
}
