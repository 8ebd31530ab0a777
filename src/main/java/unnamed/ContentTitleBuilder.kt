/*
 * Joins a series title and an in-series name into one display title, built once at construction.
 */
package unnamed

public class ContentTitleBuilder(title: String,
                                 contentName: String) {

    private var _displayTitle: String = ""

    init {
        /// タイトルは「シリーズタイトル」+半角SPACE+「シリーズ内タイトル」
        ///  半角SPACEがあるのは、それぞれひとつだけの場合はいらない
        val separator = if (title.isNotEmpty() && contentName.isNotEmpty()) {
            " "
        } else {
            ""
        }
        // For example, ("A", "B") gives "A B", and ("A", "") gives "A" with no trailing space.
        _displayTitle = "${title}${separator}${contentName}"
    }

    public fun getDisplayTitle(): String {
        return _displayTitle
    }
}
