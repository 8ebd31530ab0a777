package unnamed

/** Reads the direction in which the open book's pages progress, left-to-right when unknown. */
class PageLayoutCalculator {
    fun direction(): PageDirection {
        return ViewBridge.getInstance()?.getReadingDirection() ?: PageDirection.LEFT_TO_RIGHT
    }
}
