/*
 * Wraps a title id string and throws a plain Exception at construction when it is empty.
 */
package unnamed

class TitleId @Throws(Exception::class) constructor(titleId: String) {
    val titleId: String = titleId

    init {
        if (titleId.isEmpty()) {
            throw Exception("empty titleId not allowed")
        }
    }
}
