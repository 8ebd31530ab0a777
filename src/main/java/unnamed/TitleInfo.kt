/*
 * Serializable holder of a title's name, id, series sales URL and sales flag, all set once in the
 * constructor.
 */
package unnamed

import java.io.Serializable

class TitleInfo(titleName: String, titleId: String, seriesSalesUrl: String, isSalesEnabled: Boolean) :
    Serializable {
    val titleName: String = titleName
    val titleId: String = titleId
    val seriesSalesUrl: String = seriesSalesUrl
    val isSalesEnabled: Boolean = isSalesEnabled
}
