package unnamed

/** One page of the library list: its volumes, the server's total_count, the page's element count. */
class VolumeListResult(
    val bookEntries: List<BookEntry>,
    val totalCount: Int,
    val selectCount: Int,
    val apiVersion: Int?
)
