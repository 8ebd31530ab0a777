package unnamed

/**
 * Counts are stored as given. Nothing bounds downloadCount by totalCount.
 */
class TitleProgress(
    val titleId: String,
    val downloadCount: Int,
    val totalCount: Int
)
