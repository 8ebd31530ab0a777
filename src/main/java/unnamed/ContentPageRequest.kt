/*
 * Wraps a content id and a ContentType together with a ReaderSettings object. primaryType and
 * secondaryType read and write straight through to that settings object, and addContent and
 * removeContent pass the id and the type to it. No state is kept besides the three constructor
 * values.
 */
package unnamed

import java.io.Serializable

class ContentPageRequest(
    private val contentId: String,
    private val contentDataType: ContentType,
    private val pageOperation: ReaderSettings
) : Serializable {
    var primaryType: ReaderSettings.ActionRunner
        get() {
            return pageOperation.primaryType()
        }
        set(type) {
            pageOperation.setPrimaryType(type)
        }
    var secondaryType: ReaderSettings.ActionRunner
        get() {
            return pageOperation.secondaryType()
        }
        set(type) {
            pageOperation.setSecondaryType(type)
        }



    fun addContent() {
        pageOperation.addContent(contentId, contentDataType)
    }

    fun removeContent() {
        pageOperation.removeContent(contentId, contentDataType)
    }
}
