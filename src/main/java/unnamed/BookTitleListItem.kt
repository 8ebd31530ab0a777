package unnamed

import java.net.URL

/**
 * One title of the book title list API.
 */
class BookTitleListItem(
    val titleId: String,
    val titleName: String,
    val thumbnailUrl: URL?,
    val isNew: Boolean,
    val isSale: Boolean,
    val freeVolumeCount: Int,
    val moreTrial: Boolean,
    val hasVolumeSet: Boolean,
    val titleDetailUrl: String
)
