/*
 * Holds a content entry whose raw type string is parsed into ContentType on every dataType read.
 */
package unnamed

class ContentInfo3(
    val contentId: String,
    val position: Int,
    val label: String?,
    private val contentDataType: String
) {

    val dataType: ContentType
        get() = ContentType.fromValue(contentDataType)
}
