package unnamed

import java.io.Serializable

/**
 * What the viewer's series detail dialog shows: title, sales page url (shared and opened),
 * description markup, cover, reading limit and sale end.
 */
class BookSeriesInfo(
    val title: String,
    val url: String,
    val description: String?,
    val thumbnailUrl: String?,
    val iconStyle: BookContentsDetail?,
    val expirationState: ContentState,
    val saleEndDate: SaleInfo
) : Serializable

/** The viewer hands the dialog its series info under this name. */
typealias BookSeriesDetailInfo = BookSeriesInfo
