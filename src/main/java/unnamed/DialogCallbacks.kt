package unnamed

/**
 * Told by the book viewer when it closes; the screen that opened the viewer implements it.
 */
interface DialogCallbacks {
    fun onViewerClosed(url: String?)
}
