package unnamed

/**
 * Description text with tagged parts: `<b>...</b>` marks a part to emphasise. An unclosed tag
 * runs to the end of the text.
 */
class TextMarkup(private val text: String) {

    /** The text split in order into (part, isTagged); the tags themselves are left out. */
    fun segments(): List<Pair<String, Boolean>> {
        val result = mutableListOf<Pair<String, Boolean>>()
        var index = 0
        while (index < text.length) {
            val open = text.indexOf(OPEN_TAG, index)
            if (open < 0) {
                result.add(text.substring(index) to false)
                break
            }
            if (open > index) {
                result.add(text.substring(index, open) to false)
            }
            val start = open + OPEN_TAG.length
            val close = text.indexOf(CLOSE_TAG, start).let { if (it < 0) text.length else it }
            if (close > start) {
                result.add(text.substring(start, close) to true)
            }
            index = close + CLOSE_TAG.length
        }
        return result
    }

    private companion object {
        const val OPEN_TAG = "<b>"
        const val CLOSE_TAG = "</b>"
    }
}
