package unnamed

/**
 * The EPUB viewer's line height (ViewBridge.setLineHeight), as stored under
 * PreferenceKeys.lineSpacing. NOT_SET (0) leaves the viewer's own line height.
 */
enum class LineSpacing(val value: Float) {
    NOT_SET(0f), WIDE(2.0f), NARROW(1.2f);

    companion object {
        fun fromValue(value: Float): LineSpacing? = values().firstOrNull { it.value == value }
    }
}
