/*
 * Describes one volume of a title with its store links, flags and order.
 */
package unnamed

import java.net.URL

class VolumeInfo (
    val titleId: String,
    val titleName: String,
    val contentId: String,
    val contentName: String,
    val url: URL?,
    val isPreview: Boolean,
    val isNew: Boolean,
    val prText: String,
    val order: Int?,
    val hasSeries: Boolean,
    val setIds: List<*>,
    val seriesSalesUrl: String,
    val volumeDetailSalesUrl: String
)
