package unnamed

/** Loads the library list page by page through BookVolumeListClient, one page per load call. */
class ProgressLoader(private val client: BookVolumeListClient = BookVolumeListClient()) {

    /** How far the paging got: volumes received so far ([loaded]) out of the server's [total]. */
    class ProgressInfo(val loaded: Int, val total: Int) {
        val isCompleted: Boolean
            get() = loaded >= total
    }

    /** Requests the page after [progressInfo] (the first page when null). */
    fun load(
        progressInfo: ProgressInfo?,
        hashNext: (List<BookEntry>, Int?, ProgressInfo) -> Unit,
        error: (DaniMeError) -> Unit
    ) {
        val offset = progressInfo?.loaded ?: 0
        client.requestVolumeList(
            VolumeListRequest2(offset),
            { result ->
                // An empty page ends the paging even when total_count says more.
                val loaded = if (result.selectCount == 0) result.totalCount else offset + result.selectCount
                hashNext(result.bookEntries, result.apiVersion, ProgressInfo(loaded, result.totalCount))
            },
            error
        )
    }
}
